/*
 * Builds the two binary resource files a game canvas loads: placeholder art, sprite, frame and
 * animation tables, texts, silent music and level blocks. The builder methods (image, sprite,
 * part, comp, anim) append to shared static lists and return indices, which later calls pack into
 * ints. makeFrameSets and makeLevels must both run before main serializes anything, because every
 * table written takes its size from those lists. main then writes res.png as a table of offsets, a
 * head, the field table, the music blocks, the frame sets and the level blocks, and writes
 * resimg.png as length-prefixed PNG images.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Writes /res.png and /resimg.png, in the layout GameCanvas reads, into the folder given as the
 * only argument. All art is a blank placeholder: flat rectangles of the sizes the frames need.
 * Music blocks are a silent MIDI file.
 */
public class MakeRes {
   /**
    * Screen size, used for the full-screen backdrops and written at the end of the head.
    */
   static final int W = 240, H = 320;
   /**
    * PNG bytes per image id; an id must fit the 8 bits that sprite() packs it into, and main
    * checks this.
    */
   static final List<byte[]> images = new ArrayList<>();
   /**
    * Maps a size-and-colour key to its image id, so that equal requests share one PNG.
    */
   static final Map<String, Integer> imageKeys = new LinkedHashMap<>();
   /**
    * Two ints per sprite, packed as sprite() describes.
    */
   static final List<int[]> sprites = new ArrayList<>();
   /**
    * Part lists of composite frames; a comp() value points here through its low 31 bits.
    */
   static final List<int[]> frameTable = new ArrayList<>();
   /**
    * animFlags and animGroups are parallel: one index is one animation id. Levels store these ids
    * in signed bytes, so main refuses more than 127.
    */
   static final List<Integer> animFlags = new ArrayList<>();
   static final List<int[][]> animGroups = new ArrayList<>();

   // ---- art -------------------------------------------------------------------------------

   /** A placeholder image: a flat rectangle with a darker edge; color -1 is fully transparent. */
   static int image(int w, int h, int rgb) throws Exception {
      // For example a 10 by 10 box of 0x40c0ff gets the key "10x10:4243711"; asking for it again
      // returns the earlier id.
      String key = w + "x" + h + ":" + rgb;
      Integer known = imageKeys.get(key);
      if (known != null) return known;
      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      // With -1 nothing is drawn, so the ARGB image stays all transparent.
      if (rgb != -1) {
         Graphics2D g = img.createGraphics();
         g.setColor(new Color(rgb));
         g.fillRect(0, 0, w, h);
         g.setColor(new Color(rgb).darker());
         // w - 1 and h - 1 keep the one-pixel edge inside the image.
         g.drawRect(0, 0, w - 1, h - 1);
         g.dispose();
      }
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(img, "png", png);
      images.add(png.toByteArray());
      // The key is recorded after the add, so its id is the new last index.
      imageKeys.put(key, images.size() - 1);
      return images.size() - 1;
   }

   /** A sprite table entry: image index, source x and y (biased by 2048), width and height. */
   static int sprite(int img, int sx, int sy, int w, int h) {
      // Bits 24-31 hold the image, 12-23 sx + 2048, 0-11 sy + 2048, so offsets run from -2048 to
      // 2047. Example: sprite(3, 0, 0, 5, 8) gives 0x03800800 and 5 << 12 | 8 = 0x5008.
      sprites.add(new int[]{img << 24 | (sx + 2048) << 12 | (sy + 2048), w << 12 | h});
      return sprites.size() - 1;
   }

   /** A sprite with a placeholder image of its own size. */
   static int box(int w, int h, int rgb) throws Exception {
      // The source rectangle is the whole image, so drawing the sprite shows the full box.
      return sprite(image(w, h, rgb), 0, 0, w, h);
   }

   /** A sprite whose size counts (hit boxes) but that draws only one clear pixel. */
   static int zone(int w, int h) throws Exception {
      // All zones share one 1 by 1 clear image; only the sprite's width and height differ.
      return sprite(image(1, 1, -1), 0, 0, w, h);
   }

   /**
    * Packs the sprite index from bit 20, dx + 512 in bits 10-19 and dy + 512 in bits 0-9, so
    * offsets run from -512 to 511. Example: part(5, 0, -4) gives 0x5801FC. imagesOf reads the
    * index back with >> 20 & 2047.
    */
   static int part(int sprite, int dx, int dy) {
      return sprite << 20 | (dx + 512) << 10 | (dy + 512);
   }

   /**
    * The top bit makes the value negative; imagesOf and GameScreen both test it to tell a
    * composite from a single part.
    */
   static int comp(int... parts) {
      frameTable.add(parts);
      return 0x80000000 | (frameTable.size() - 1);
   }

   /** Animation flags: frame delay, type, step, half width, half height. */
   static int flags(int delay, int type, int step, int halfW, int halfH) {
      // Delay in bits 0-3, type in 4-9, step in 10-15, half width in 16-23, half height in 24-31.
      // GameScreen.findSprite reads the last two as a tile's hit box. Example: flags(0, 13, 0, 12,
      // 2) = 0x020C00D0.
      return delay | type << 4 | step << 10 | halfW << 16 | halfH << 24;
   }

   /**
    * The groups array is stored as given, not copied.
    */
   static int anim(int flags, int[]... groups) {
      animFlags.add(flags);
      animGroups.add(groups);
      return animFlags.size() - 1;
   }

   /** An animation of one group per entry, each a single frame of one sprite. */
   static int still(int flags, int... spriteIds) {
      // Each sprite becomes its own group of one unoffset part, so group i shows spriteIds[i].
      int[][] groups = new int[spriteIds.length][];
      for (int i = 0; i < spriteIds.length; i++) groups[i] = new int[]{part(spriteIds[i], 0, 0)};
      return anim(flags, groups);
   }

   /**
    * A composite contributes every part; each part's sprite gives its image id from the top byte,
    * read unsigned with >>> 24.
    */
   static void imagesOf(int entry, TreeSet<Integer> out) {
      int[] parts = entry < 0 ? frameTable.get(entry & 0x7fffffff) : new int[]{entry};
      for (int p : parts) out.add(sprites.get(p >> 20 & 2047)[0] >>> 24);
   }

   static short[] imagesOfEntries(int[] entries) {
      // The TreeSet sorts the ids and drops duplicates, so a level lists each image once.
      TreeSet<Integer> ids = new TreeSet<>();
      for (int e : entries) imagesOf(e, ids);
      short[] out = new short[ids.size()];
      int i = 0;
      for (int id : ids) out[i++] = (short) id;
      return out;
   }

   /**
    * Negative bytes, such as the -1 of a piece with no frames, are skipped; every group entry of
    * every named animation is collected.
    */
   static short[] imagesOfAnims(byte[]... lists) {
      List<Integer> entries = new ArrayList<>();
      for (byte[] list : lists)
         for (byte a : list)
            if (a >= 0) for (int[] group : animGroups.get(a)) for (int e : group) entries.add(e);
      int[] all = new int[entries.size()];
      for (int i = 0; i < all.length; i++) all[i] = entries.get(i);
      return imagesOfEntries(all);
   }

   // ---- text ------------------------------------------------------------------------------

   static final String[] MESSAGES = {
      // 0 title entries
      "开始游戏\n拼图模式\n闯关模式\n音效\n帮助\n退出",
      // 1 in-game entries
      "继续游戏\n音效\n帮助\n返回标题",
      // 2 credits: splitLines stops at an empty line, so there is none
      "制作人员\n策划\n小猫工作室\n程序\n小猫工作室\n美术\n小猫工作室\n音乐\n小猫工作室\n谢谢游玩",
      // 3 about
      "小猫历险记\n版本 1.0\n\n一只小猫走过平台、迷宫、高塔、流动的跑道和七巧板，寻找回家的路。\n\n本游戏中的图片和音乐均为空白占位。",
      // 4 status lines: 0 splash, 1 loading, 6 sound question
      "请稍候 %0\n载入中...\n\n\n\n\n是否开启音效？",
      // 5 labels: 0, 1, 3 dialog buttons, 4 and 5 sound yes and no; read by splitLines too, so no empty line
      "确定\n取消\n继续\n返回\n是\n否",
      // 6 model texts: 0 cleared, 1 lost, 2 again, 3 title, 4 leave question
      "过关了！\n失败了！\n再来一次\n返回标题\n返回标题画面？进度会保留。",
      // 7
      "",
      // 8 help
      "操作说明\n\n方向键或 2 4 6 8 移动，上键跳跃。\n左软键或点右下角打开菜单。\n\n平台关：收集全部小鱼后走进终点。\n迷宫关：碰到陷阱会失去体力，体力用完失去一条命，收集全部小鱼过关。\n高塔关：画面不断上升，避开障碍到达顶端的终点。\n跑道关：站在移动的跑道上，接住五个金色小鱼后到达顶端。\n拼图关：* 键选择拼块，5 键拿起或放下，3 键旋转，把拼块放到目标位置。",
      // 9 story
      "很久以前，一只小猫在森林里迷了路。\n\n天色越来越暗，它只记得家的方向在远方的山后。\n\n一路上有平台、迷宫和高塔，还有奇怪的七巧板。\n\n帮助小猫收集小鱼，找到回家的路吧！",
   };

   // ---- frame sets ------------------------------------------------------------------------

   static int[][] frameSets = new int[15][];

   static void makeFrameSets() throws Exception {
      // An 8 by 8 grey part, used as the filler icon and as frame set 13.
      int generic = part(box(8, 8, 0x808080), 0, 0);
      frameSets[0] = new int[]{part(box(W, H, 0xe0e8f0), 0, 0)};
      frameSets[1] = new int[]{part(box(W, H, 0x305030), 0, 0)};
      int[] icons = new int[19];
      // Every one of the 19 icon slots starts as the filler, because GameScreen reads the first
      // part of each entry.
      for (int i = 0; i < icons.length; i++) icons[i] = generic;
      int upArrow = box(9, 5, 0xf0f0f0), downArrow = box(9, 5, 0xf0f0f0);
      // Both arrows are boxes of one size and colour, so they share an image but are two sprites.
      icons[1] = comp(part(upArrow, 0, -4), part(upArrow, 0, -4), part(box(9, 9, 0xf0f0f0), -5, -5), part(downArrow, 0, -4));
      icons[2] = comp(part(box(6, 9, 0xffe060), 0, 0), part(box(6, 9, 0xffe060), 0, 0));
      // digit strip: thirteen 5 px glyphs 0-9 - / +, drawn from the strip's left edge
      icons[3] = part(sprite(image(65, 8, 0xffffff), 0, 0, 5, 8), 2, 4);
      icons[4] = comp(part(box(13, 13, 0xc04040), -7, -7), part(box(13, 13, 0xc04040), -7, -7), part(box(20, 14, 0x40a0c0), 0, 0));
      icons[5] = comp(part(box(9, 9, 0xffff00), 0, 0));
      icons[6] = comp(part(box(11, 11, 0xff8000), 0, 0));
      // Icons 7 and 9 each hold three panels of one size in different colours.
      icons[7] = comp(part(box(120, 24, 0x6060c0), 0, 0), part(box(120, 24, 0x60c060), 0, 0), part(box(120, 24, 0xc06060), 0, 0));
      icons[9] = comp(part(box(100, 20, 0xe0e0a0), 0, 0), part(box(100, 20, 0xa0e0e0), 0, 0), part(box(100, 20, 0xe0a0e0), 0, 0));
      icons[16] = part(box(10, 10, 0xff4060), 0, 0);
      // generic is already a packed part, so it is passed as one.
      icons[17] = comp(generic, part(box(16, 16, 0xa0ffa0), 0, 0), part(box(16, 16, 0xffa0a0), 0, 0));
      icons[18] = comp(part(box(10, 10, 0x60ff60), 0, 0), part(box(8, 8, 0x60c0ff), 0, 0));
      frameSets[2] = icons;
      frameSets[3] = new int[]{part(box(160, 30, 0x8080ff), 0, 0)};
      frameSets[4] = new int[]{part(box(110, 40, 0xa06040), 0, 0)};
      frameSets[5] = new int[]{part(box(110, 40, 0x4060a0), 0, 0)};
      // effects: 0 hit overlay, 13 % 3 cleared, 14 % 3 lost; a composite plays its parts in turn
      frameSets[6] = new int[]{
         comp(part(box(6, 6, 0xffffff), 0, 0), part(box(10, 10, 0xffffa0), 0, 0), part(box(14, 14, 0xffff40), 0, 0)),
         comp(part(box(40, 40, 0xffd700), 0, 0), part(box(80, 80, 0xffd700), 0, 0), part(box(120, 120, 0xffd700), 0, 0)),
         comp(part(box(40, 40, 0x802020), 0, 0), part(box(80, 80, 0x802020), 0, 0), part(box(120, 120, 0x802020), 0, 0))};
      // Frame set 7 is the runner backdrop, which GameScreen loads for kind 5 levels.
      frameSets[7] = runnerBackdrop();
      frameSets[8] = new int[]{part(box(W, H, 0x504030), 0, 0)};
      frameSets[9] = new int[]{part(box(W, H, 0x402040), 0, 0)};
      // One tile sprite is used for three of the four parts.
      int tile = box(11, 12, 0x806040);
      frameSets[10] = new int[]{
         comp(part(box(9, 16, 0xffffff), 0, 0), part(box(9, 16, 0xe0e0e0), 0, 0), part(box(9, 16, 0xc0c0c0), 0, 0)),
         comp(part(tile, 0, 0), part(tile, 0, 0), part(tile, 0, 0), part(box(11, 12, 0xf0c040), 0, 0))};
      frameSets[11] = new int[]{part(box(100, 60, 0x404080), 0, 0)};
      frameSets[12] = new int[]{part(box(120, 70, 0x408080), 0, 0)};
      frameSets[13] = new int[]{generic};
      frameSets[14] = new int[]{part(box(W, H, 0x101010), 0, 0)};
   }

   /** Runner backdrop: 0 ground, 1/3/5 lane strips, 2/4/6 their hit boxes, 7 floaters, 8 lane 0 lights. Each strip covers its hit box. */
   static int[] runnerBackdrop() throws Exception {
      // A 1 by 1 zone that leads each hit-box composite below.
      int deco = zone(1, 1);
      return new int[]{
         part(box(W, H, 0x102030), 0, 0),
         part(box(120, 100, 0x606060), 0, -40), comp(part(deco, 0, 0), part(zone(120, 100), 0, -40)),
         part(box(120, 120, 0x787878), 0, -38), comp(part(deco, 0, 0), part(zone(120, 120), 0, -38)),
         part(box(120, 130, 0x909090), 0, -19), comp(part(deco, 0, 0), part(zone(120, 130), 0, -19)),
         comp(part(box(6, 6, 0x4060a0), 0, 0), part(box(8, 8, 0x5070b0), 0, 0), part(box(4, 4, 0x6080c0), 0, 0)),
         comp(part(box(8, 8, 0x40ff40), 0, 0), part(box(8, 8, 0x404040), 0, 0))};
   }

   // ---- levels ----------------------------------------------------------------------------

   static class Level {
      String name;
      int kind, variant, tileW, tileH;
      int[] values;
      /**
       * levelBlock reads specials.length, so each Level must be given specials before block() is
       * called.
       */
      byte[] tiles = new byte[0], specials;
      int[][] tables = new int[0][];
      /**
       * A map of one "." row writes one cell of value 0, as '.' is in no legend.
       */
      String[] map = {"."};
      Map<Character, Integer> legend = new LinkedHashMap<>();
      int startCol, startRow;
   }

   /**
    * Tile values sit from bit 12 of a cell; the shift is written into the level block, where
    * GameScreen reads it as tileStepSize[2].
    */
   static final int TILE_SHIFT = 12;

   static int cell(int tile, int piece, int table) {
      // Example: cell(1, 3, 1) = 4096 + 256 + 3 = 4355: tile 1, event table field 1, piece 3,
      // which is tileTypes[1][2].
      return tile << TILE_SHIFT | table << 8 | piece;
   }

   /**
    * Writes the name, the sorted image ids used by the tiles and specials, two zero shorts, twelve
    * geometry bytes, the values, a count of one start cell and that cell, the tiles, the specials,
    * each event table, then the map size and one int per cell.
    */
   static byte[] levelBlock(Level l) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeUTF(l.name);
      short[] ids = imagesOfAnims(l.tiles, l.specials);
      out.writeShort(ids.length);
      for (short id : ids) out.writeShort(id);
      out.writeShort(0);
      out.writeShort(0);
      // Bytes 6-9 are the grid steps tileW, 0, tileH, 0, so computeRect sees a plain rectangular
      // grid with determinant tileW * tileH; bytes 10 and 11 are the tile size.
      out.write(new byte[]{(byte) l.kind, (byte) l.variant, TILE_SHIFT, 0, 0, 0,
         (byte) l.tileW, 0, (byte) l.tileH, 0, (byte) l.tileW, (byte) l.tileH});
      // Five ints, read as time MMSS, tile mask, items, lives and credit.
      for (int v : l.values) out.writeInt(v);
      out.writeShort(1);
      out.writeShort(l.startCol);
      out.writeShort(l.startRow);
      out.writeShort(l.tiles.length);
      out.write(l.tiles);
      out.writeShort(l.specials.length);
      out.write(l.specials);
      out.writeShort(l.tables.length);
      for (int[] table : l.tables) {
         out.writeShort(0);
         out.writeShort(table.length);
         for (int e : table) out.writeInt(e);
      }
      // Columns are taken from row 0; the counts are written as single bytes.
      out.writeByte(l.map[0].length());
      out.writeByte(l.map.length);
      for (String row : l.map)
         for (char c : row.toCharArray()) out.writeInt(l.legend.containsKey(c) ? l.legend.get(c) : 0);
      return bytes.toByteArray();
   }

   static List<byte[]> levelBlocks = new ArrayList<>();
   /**
    * 106 entries, 44 + 12 + 50 as in GameScreen.MODE_LEVELS, each the index of a distinct level
    * block.
    */
   static int[] levelTable = new int[106];

   static void makeLevels() throws Exception {
      // One item animation shared by every level.
      int item = still(flags(0, 6, 0, 5, 5), box(10, 10, 0x40c0ff));
      // stage category 2: walk, jump, fall on floors; pick up the fish, then the goal opens
      Level a = new Level();
      a.name = "第一关 平台";
      a.kind = 2;
      a.tileW = 24;
      a.tileH = 48;
      // 130 is 1:30 as MMSS; the 3 items match the three 'o' cells of the map.
      a.values = new int[]{130, 0xff, 3, 3, 3};
      // A hit box of 12 by 2 half sizes makes the floor a 4 px high slab at the cell centre; its
      // art is drawn 10 px lower.
      int floor = anim(flags(0, 13, 0, 12, 2), new int[]{part(box(24, 24, 0x8b5a2b), 0, 10)});
      // Half sizes 12 and 24 make the wall block its whole 24 by 48 cell.
      int wall = anim(flags(0, 1, 0, 12, 24), new int[]{part(box(24, 48, 0x606060), 0, 0)});
      // Tile value 1 is the floor and 2 the wall, as GameScreen looks up tileTypes[0][tile - 1].
      a.tiles = new byte[]{(byte) floor, (byte) wall};
      int cat = box(12, 14, 0xffa040), catLeft = box(12, 14, 0xe08020);
      int[][] catGroups = new int[12][];
      // Even groups use cat and odd groups catLeft.
      for (int i = 0; i < 12; i++) catGroups[i] = new int[]{part(i % 2 == 0 ? cat : catLeft, 0, 0)};
      // Groups 10 and 11 share one four-frame list.
      catGroups[10] = catGroups[11] = new int[]{part(cat, 0, 0), part(catLeft, 0, 0), part(cat, 0, 0), part(catLeft, 0, 0)};
      int goal = still(flags(0, 4, 0, 8, 12), box(16, 24, 0x804080), box(16, 24, 0xa060a0), box(16, 24, 0xff40ff));
      // Slot 0 is the player, as buildPieces takes tileTypes[1][0] for it; slot 1 is the item
      // (piece 2), slot 2 the goal (piece 3).
      a.specials = new byte[]{(byte) anim(flags(0, 0, 5, 6, 7), catGroups), (byte) item, (byte) goal, -1, -1, -1, -1, (byte) item};
      // goal: shown closed (walking), open (fleeing, group 2) on event 14
      a.tables = new int[][]{{0x12500000, 0x30E00020}};
      a.map = new String[]{
         "#..........#",
         "#..........#",
         "#..........#",
         "#__o__o_o_G#"};
      a.legend.put('#', cell(2, 0, 0));
      a.legend.put('_', cell(1, 0, 0));
      a.legend.put('o', cell(1, 2, 0));
      a.legend.put('G', cell(1, 3, 1));
      // Column 2, row 2 lies inside the walls, above the floor row.
      a.startCol = 2;
      a.startRow = 2;

      // stage category 3: a maze; traps take credit, the last fish clears
      Level b = new Level();
      b.name = "第二关 迷宫";
      b.kind = 3;
      b.tileW = 24;
      b.tileH = 24;
      // 200 is 2:00; the map holds the three fish.
      b.values = new int[]{200, 0xff, 3, 3, 3};
      // walls block 2 px inside their cell, so that a cat beside one can still move along it
      int mazeWall = anim(flags(0, 1, 0, 10, 10), new int[]{part(box(24, 24, 0x506070), 0, 0)});
      b.tiles = new byte[]{(byte) mazeWall};
      // traps: type 0 pieces that stand still; touching one costs credit
      int trap = still(flags(0, 0, 0, 8, 8), box(16, 16, 0xc03030));
      int body = box(14, 14, 0xffa040), probe = box(3, 3, 0xffffff), dot = zone(1, 1);
      // A body, four 3 px probes 7 px out along each axis, and a clear dot.
      int ball = comp(part(body, 0, 0), part(probe, 7, 0), part(probe, -7, 0), part(probe, 0, 7), part(probe, 0, -7), part(dot, 0, 0));
      int stunned = comp(part(box(14, 14, 0x808080), 0, 0), part(dot, 0, 0), part(dot, 0, 0));
      // The player's third group plays the grey stunned frame four times.
      b.specials = new byte[]{(byte) anim(flags(0, 0, 2, 7, 7), new int[]{ball}, new int[]{ball}, new int[]{stunned, stunned, stunned, stunned}),
         (byte) item, (byte) trap, -1, -1, -1, -1, (byte) item};
      // fish: shown idle, the level is cleared when all are taken (event 14)
      b.tables = new int[][]{{0x13500000, 0x2DE00000}};
      b.map = new String[]{
         "##########",
         "#.....o.o#",
         "#..#.#...#",
         "#..#X#...#",
         "#........#",
         "#.##..##.#",
         "#.X......#",
         "#........#",
         "#.....#.o#",
         "#........#",
         "##########"};
      b.legend.put('#', cell(1, 0, 0));
      // No tile, piece 2 (the item), event table field 1; 'X' is piece 3, the trap.
      b.legend.put('o', cell(0, 2, 1));
      b.legend.put('X', cell(0, 3, 0));
      // Column 4 of row 1 is an open cell.
      b.startCol = 4;
      b.startRow = 1;

      // stage category 4: the view climbs; avoid the blocks and reach the goal at the top
      Level c = new Level();
      c.name = "第三关 高塔";
      c.kind = 4;
      c.tileW = 24;
      c.tileH = 24;
      // 0:08: a straight climb takes about 2 s, a cat that only keeps pace with the drift lasts about 10 s
      c.values = new int[]{8, 0xff, 99, 3, 3};
      c.tiles = new byte[]{(byte) mazeWall};
      int climber = box(12, 12, 0xffa040);
      int block = still(flags(0, 1, 0, 8, 8), box(16, 16, 0xc03030));
      int top = still(flags(0, 6, 0, 10, 10), box(20, 20, 0xff40ff));
      // Slot 0 is the climber, with a grey third group; slot 1 blocks, slot 2 the goal.
      c.specials = new byte[]{(byte) still(flags(0, 0, 8, 6, 6), climber, climber, box(12, 12, 0x808080)),
         (byte) block, (byte) top, (byte) item, -1, -1, -1, (byte) item};
      // goal: shown, and touching it clears the level
      c.tables = new int[][]{{0x14500000, 0x2D400000}};
      c.map = new String[]{
         "##########",
         "#...G....#",
         "#........#",
         "#.X....X.#",
         "#........#",
         "#......X.#",
         "#.X......#",
         "#........#",
         "#......X.#",
         "#..X.....#",
         "#........#",
         "#.....X..#",
         "#.X......#",
         "#........#",
         "#........#",
         "#........#",
         "##########"};
      c.legend.put('#', cell(1, 0, 0));
      c.legend.put('X', cell(0, 2, 0));
      c.legend.put('G', cell(0, 3, 1));
      c.startCol = 4;
      // Row 14 is one of the open rows at the bottom, below all the blocks.
      c.startRow = 14;

      // runner: the player and shot kinds 1 to 6, then the goal
      int[] runnerSpecials = new int[8];
      // Group 0 stands on one frame, groups 1-4 alternate two frames, group 5 shrinks over three
      // grey frames.
      int[][] walker = new int[6][];
      walker[0] = new int[]{part(box(12, 16, 0xffa040), 0, -8)};
      for (int i = 1; i <= 4; i++) walker[i] = new int[]{part(box(12, 16, 0xffa040), 0, -8), part(box(12, 16, 0xe08020), 0, -8)};
      walker[5] = new int[]{part(box(12, 16, 0x808080), 0, -8), part(box(10, 12, 0x606060), 0, -6), part(box(8, 8, 0x404040), 0, -4)};
      runnerSpecials[0] = anim(flags(2, 0, 3, 6, 16), walker);
      // Kind k has type k and step 2 + k % 3: kinds 1 to 6 get steps 3, 4, 2, 3, 4, 2; kind 6 is
      // gold.
      for (int kind = 1; kind <= 6; kind++)
         runnerSpecials[kind] = still(flags(0, kind, 2 + kind % 3, 5, 10), box(10, 10, kind == 6 ? 0xffd700 : 0x9040c0));
      runnerSpecials[7] = still(flags(0, 0, 0, 20, 5), box(40, 10, 0x40ff40), box(40, 10, 0x404040));
      Level[] runners = new Level[3];
      // The three runner levels differ only in variant 1 to 3, read back as tileStepSize[1]; they
      // have no tiles and a one-cell map.
      for (int d = 1; d <= 3; d++) {
         Level r = new Level();
         r.name = "跑道 " + d;
         r.kind = 5;
         r.variant = d;
         r.tileW = r.tileH = 24;
         r.values = new int[]{200, 0xff, 0, 0, 0};
         r.specials = new byte[8];
         for (int i = 0; i < 8; i++) r.specials[i] = (byte) runnerSpecials[i];
         runners[d - 1] = r;
      }

      Level[] puzzles = new Level[2];
      byte[] puzzleSpecials = puzzleAnimations();
      for (int row = 0; row < 2; row++) {
         Level p = new Level();
         p.name = "七巧板 " + (row + 1);
         p.kind = 6;
         p.variant = row;
         p.tileW = p.tileH = 24;
         p.values = new int[]{300, 0xff, 0, 0, 0};
         // Both puzzles share one specials array and differ only in variant, the row.
         p.specials = puzzleSpecials;
         puzzles[row] = p;
      }

      // block() keeps one block per Level object, so runners[0] and puzzles[0] get the same index
      // here and below; blocks are numbered 0 platform, 1 maze, 2 tower, 3 runner 1, 4 puzzle 1,
      // then 5, 6 and 7.
      int[] aBlock = {block(a), block(b), block(c), block(runners[0]), block(puzzles[0])};
      int[] runnerBlocks = {block(runners[0]), block(runners[1]), block(runners[2])};
      int[] puzzleBlocks = {block(puzzles[0]), block(puzzles[1])};
      // Mode 0 cycles the five blocks: entry 7 gives 7 % 5 = 2, the tower.
      for (int i = 0; i < 44; i++) levelTable[i] = aBlock[i % aBlock.length];
      // Each run of six takes runners 1-3, then platform, maze and tower; for example i = 4 gives
      // aBlock[1], the maze.
      for (int i = 0; i < 12; i++) levelTable[44 + i] = i % 6 < 3 ? runnerBlocks[i % 6] : aBlock[i % 6 - 3];
      for (int i = 0; i < 50; i++) levelTable[56 + i] = puzzleBlocks[i % 2];
   }

   static Map<Level, Integer> blockIndex = new LinkedHashMap<>();

   /**
    * Builds a level's bytes only on its first request and returns the stored index after that.
    */
   static int block(Level l) throws Exception {
      if (!blockIndex.containsKey(l)) {
         levelBlocks.add(levelBlock(l));
         blockIndex.put(l, levelBlocks.size() - 1);
      }
      return blockIndex.get(l);
   }

   // piece sizes per direction; groups 0 large, 1 medium, 2 small triangles, 3 square, 4 parallelogram
   static int[] pieceSize(int dir) {
      // Directions 0-7 are large (48), 8-15 medium (34), 16-23 small (24) triangles. Even
      // directions get a square box; odd ones get a wide box when dir / 2 is even, else a tall
      // one: dir 1 gives 96 by 48, dir 3 gives 48 by 96.
      if (dir < 24) {
         int s = dir < 8 ? 48 : dir < 16 ? 34 : 24;
         return dir % 2 == 0 ? new int[]{s, s} : (dir / 2) % 2 == 0 ? new int[]{s * 2, s} : new int[]{s, s * 2};
      }
      // 24 is the 24 px square, 25 a 34 px box; from 26 on, even directions are 48 by 24 and odd
      // ones 24 by 48.
      if (dir < 26) return dir == 24 ? new int[]{24, 24} : new int[]{34, 34};
      return dir % 2 == 0 ? new int[]{48, 24} : new int[]{24, 48};
   }

   /**
    * Per piece, column 1 is its direction for pieceSize, and columns 2 and 3 its offset from the
    * screen centre.
    */
   static final int[][] PIECES = {{3, 24, -64, 103}, {2, 20, -42, 103}, {2, 16, -42, 106}, {0, 6, -9, 116}, {0, 2, -7, 114}, {1, 14, 30, 110}, {4, 27, 53, 110}};

   /**
    * tileTypes[1] of puzzle levels: 0 the 34 piece images, 1 target layouts and button rows, 2-6
    * the token groups. Puzzle 0 wants the parallelogram 25 px higher; puzzle 1 wants the medium
    * triangle turned once.
    */
   static byte[] puzzleAnimations() throws Exception {
      int[] colors = {0xe04040, 0x40a0e0, 0x40c040, 0xe0c040, 0xa040e0};
      int[] pieceSprites = new int[34];
      int[] parts = new int[34];
      for (int d = 0; d < 34; d++) {
         int[] size = pieceSize(d);
         // Direction to colour group: 0-7 gives 0, 8-15 gives 1, 16-23 gives 2, 24-25 gives 3,
         // later ones 4.
         int group = d < 24 ? d / 8 : d < 26 ? 3 : 4;
         pieceSprites[d] = box(size[0], size[1], colors[group]);
         parts[d] = part(pieceSprites[d], 0, 0);
      }
      // One group whose only entry is a composite of all 34 parts, so part d is direction d.
      int pieces = anim(flags(0, 0, 0, 0, 0), new int[]{comp(parts)});
      // The origin is (120, 119).
      int originX = W / 2, originY = 119;
      int[][] targets = new int[2][];
      for (int puzzle = 0; puzzle < 2; puzzle++) {
         int[] cells = new int[PIECES.length], shadow = new int[PIECES.length];
         for (int k = 0; k < PIECES.length; k++) {
            int dir = PIECES[k][1];
            // With that origin, x is the piece's dx and y its dy + 41: piece 0 lands at (-64,
            // 144).
            int x = W / 2 + PIECES[k][2] - originX, y = H / 2 + PIECES[k][3] - originY;
            if (puzzle == 0 && k == 6) y -= 25;
            if (puzzle == 1 && k == 5) dir -= 1;
            cells[k] = part(pieceSprites[dir], x, y);
            int[] size = pieceSize(dir);
            // A dark box of the same size and place, for the outline.
            shadow[k] = part(box(size[0], size[1], 0x303030), x, y);
         }
         // entry 0 is the outline that is drawn, entry 1 the layout that is matched
         targets[puzzle] = new int[]{comp(shadow), comp(cells)};
      }
      int buttons = box(30, 20, 0x8080c0), buttonsLit = box(30, 20, 0xc0c0ff);
      // Groups 0 and 2 are the two puzzles' target pairs, groups 1 and 3 their button rows; frame
      // delay 4.
      int layouts = anim(flags(4, 0, 0, 0, 0), targets[0], new int[]{part(buttons, 0, 0), part(buttonsLit, 0, 0)},
         targets[1], new int[]{part(buttons, 0, 0), part(buttonsLit, 0, 0)});
      // Slot 1 holds the layouts; every other slot holds the piece images.
      return new byte[]{(byte) pieces, (byte) layouts, (byte) pieces, (byte) pieces, (byte) pieces, (byte) pieces, (byte) pieces, (byte) pieces};
   }

   // ---- tables ----------------------------------------------------------------------------

   /** Table 1 entry 0: bit fields; record 0 the model (1 held piece, 2 level kind), record 1 the level's table values. */
   static byte[] fieldTable() throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // 16 fields in each of the 2 records.
      int count = 16;
      out.writeShort(count);
      out.writeShort(2);
      for (int f = 0; f < count; f++) out.writeUTF(f == 1 ? "held" : f == 2 ? "kind" : "value" + f);
      // Field f gets 1 | f << 8 | 8 << 24; field 2, for example, gets 0x08000201.
      for (int f = 0; f < count; f++) out.writeInt(1 | f << 8 | 8 << 24);
      out.writeShort(0);
      out.writeShort(count);
      // Both records start with every field zero.
      for (int r = 0; r < 2; r++) for (int f = 0; f < count; f++) out.writeInt(0);
      return bytes.toByteArray();
   }

   /** A MIDI file with one empty track: the blank placeholder for every music block. */
   static byte[] silentMidi() {
      // A standard MIDI header of format 0 with one track at 96 ticks per quarter note, then a
      // 4-byte track holding only the end-of-track event at delta 0.
      return new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
         'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
   }

   /**
    * A short count, then the ints.
    */
   static void writeInts(DataOutputStream out, int[] values) throws Exception {
      out.writeShort(values.length);
      for (int v : values) out.writeInt(v);
   }

   public static void main(String[] args) throws Exception {
      // Both builders must run before anything is written, as the head and the offsets take their
      // sizes from the shared lists.
      makeFrameSets();
      makeLevels();
      File dir = new File(args[0]);
      dir.mkdirs();

      // resimg.png: per image a short size and its PNG bytes
      ByteArrayOutputStream imgBytes = new ByteArrayOutputStream();
      DataOutputStream imgOut = new DataOutputStream(imgBytes);
      // Offsets into resimg.png, stored unchanged as table 3, unlike the other tables, which hold
      // positions in res.png.
      int[] imageOffsets = new int[images.size()];
      for (int i = 0; i < images.size(); i++) {
         imageOffsets[i] = imgOut.size();
         imgOut.writeShort(images.get(i).length);
         imgOut.write(images.get(i));
      }
      // Image ids live in 8 bits of each sprite, so more than 256 images could not be addressed.
      if (images.size() > 256) throw new IllegalStateException("more than 256 images");

      // the head: table of tables, then messages, sprites, frame table, animations, screen
      ByteArrayOutputStream head = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(head);
      out.writeUTF("CatMID");
      out.writeShort(MESSAGES.length);
      for (String m : MESSAGES) out.writeUTF(m);
      // A zero short follows the messages.
      out.writeShort(0);
      out.writeShort(sprites.size());
      for (int[] s : sprites) {
         out.writeInt(s[0]);
         out.writeInt(s[1]);
      }
      out.writeShort(frameTable.size());
      for (int[] f : frameTable) writeInts(out, f);
      // The count is written as one byte and levels keep animation ids in signed bytes.
      if (animFlags.size() > 127) throw new IllegalStateException("more than 127 animations");
      out.writeByte(animFlags.size());
      for (int i = 0; i < animFlags.size(); i++) {
         out.writeInt(animFlags.get(i));
         out.writeByte(animGroups.get(i).length);
         for (int[] group : animGroups.get(i)) writeInts(out, group);
      }
      out.writeByte(0);
      // The screen size sits between two zero bytes at the end of the head.
      out.writeShort(W);
      out.writeShort(H);
      out.writeByte(0);

      List<byte[]> blocks = new ArrayList<>();
      byte[] music = silentMidi();
      List<byte[]> raw = new ArrayList<>();
      // Six identical music blocks, each prefixed by its length.
      for (int i = 0; i < 6; i++) {
         ByteArrayOutputStream b = new ByteArrayOutputStream();
         DataOutputStream d = new DataOutputStream(b);
         d.writeShort(music.length);
         d.write(music);
         raw.add(b.toByteArray());
      }
      List<byte[]> sets = new ArrayList<>();
      // Each frame set lists its sorted image ids, then its entries.
      for (int[] entries : frameSets) {
         ByteArrayOutputStream b = new ByteArrayOutputStream();
         DataOutputStream d = new DataOutputStream(b);
         short[] ids = imagesOfEntries(entries);
         d.writeShort(ids.length);
         for (short id : ids) d.writeShort(id);
         writeInts(d, entries);
         sets.add(b.toByteArray());
      }

      // offsets are positions in the whole file, header included
      int tableBytes = 0;
      // Table 0 is empty, 1 has the field table, 2 the music, 3 the images, 4 the frame sets, 5
      // the levels. Each costs 2 bytes of count plus 4 per entry, so with N images tableBytes = 12
      // + 4 * (128 + N).
      int[] counts = {0, 1, raw.size(), images.size(), sets.size(), levelTable.length};
      for (int n : counts) tableBytes += 2 + 4 * n;
      // The first 4 bytes are the int written before the tables.
      int pos = 4 + tableBytes + head.size();
      int[][] tables = new int[6][];
      tables[0] = new int[0];
      byte[] fields = fieldTable();
      // The field table comes right after the head.
      tables[1] = new int[]{pos};
      pos += fields.length;
      tables[2] = new int[raw.size()];
      for (int i = 0; i < raw.size(); i++) {
         tables[2][i] = pos;
         pos += raw.get(i).length;
      }
      tables[3] = imageOffsets;
      tables[4] = new int[sets.size()];
      for (int i = 0; i < sets.size(); i++) {
         tables[4][i] = pos;
         pos += sets.get(i).length;
      }
      // Offsets of the distinct blocks; table 5 maps all 106 entries through them, so repeated
      // levels share bytes.
      int[] blockOffsets = new int[levelBlocks.size()];
      for (int i = 0; i < levelBlocks.size(); i++) {
         blockOffsets[i] = pos;
         pos += levelBlocks.get(i).length;
      }
      tables[5] = new int[levelTable.length];
      for (int i = 0; i < levelTable.length; i++) tables[5][i] = blockOffsets[levelTable[i]];

      ByteArrayOutputStream file = new ByteArrayOutputStream();
      DataOutputStream f = new DataOutputStream(file);
      // Table count in the top byte, total length in the low 24 bits.
      f.writeInt(tables.length << 24 | pos);
      for (int[] t : tables) writeInts(f, t);
      f.write(head.toByteArray());
      f.write(fields);
      for (byte[] b : raw) f.write(b);
      for (byte[] b : sets) f.write(b);
      for (byte[] b : levelBlocks) f.write(b);
      // The bytes written must match the offsets computed above, or the tables would point into
      // the wrong data.
      if (f.size() != pos) throw new IllegalStateException("layout mismatch " + f.size() + " " + pos);
      try (FileOutputStream res = new FileOutputStream(new File(dir, "res.png"))) {
         res.write(file.toByteArray());
      }
      try (FileOutputStream res = new FileOutputStream(new File(dir, "resimg.png"))) {
         res.write(imgBytes.toByteArray());
      }
      // A short summary of the build on standard output.
      System.out.println("res.png " + pos + " bytes, " + images.size() + " images, " + levelBlocks.size() + " level blocks");
   }
}

/*
 * A map sprite that keeps a pixel position and a packed byte state, picks an animation row from
 * its state code and the stage category, and moves itself each tick according to that state.
 * update is the hub: with a non-negative event it forwards to the world's event tables, and with a
 * negative event it advances the animation, runs the movement and collision logic for the current
 * state, calls the onStep hook and counts down a delayed event. setState turns a direction and
 * state code into state[7] (animation row) and state[6] (frame index), and every drawing and hit
 * method treats a negative state[7] as hidden. setup places the sprite on a tile cell and installs
 * frames and flags; save and load write and read position and state in the same order.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class Sprite {
	
	/**
	 * position[0] and position[1] are world pixel coordinates, filled by world.viewRect in setup
	 * and shifted by viewState[6] and [7] for screen drawing. position[2] is a tick countdown that
	 * fires event 8 at the end of update.
	 */
	protected short position[];
	/**
	 * Byte slots: [0],[1] current tile cell, [2],[3] start cell, [4] a per-state counter, [6]
	 * frame index, [7] animation row or -1 for hidden, [8] action table index, [9] direction, [10]
	 * state code. The default length of 12 covers the highest slot written, [11].
	 */
	protected byte state[];

	/**
	 * Default trigger table that update passes to world.triggerEvent when state[8] is not
	 * positive.
	 */
	static int presetFlags[] = {324022272, 307240960, 340803584};
	
	/*
	flags layout:
	bits 0-3	frame delay
	bits 4-9	type
	bits 10-15	step size
	bits 16-23	half width
	bits 24-31	half height
	*/
	
	static final byte STATE_CHASE = 15;
	/**
	 * In stage category 2, setState picks the row from code%10, so WALK through CHASE give rows 0
	 * to 5. In category 4, type-1 sprites use code-30, so ATTACK, HIT and FLEE give rows 0, 1 and
	 * 2. In the collision code, 41 minus a code swaps IDLE (20) and PATROL (21).
	 */
	static final byte STATE_WALK = 10;
	static final byte STATE_HALT = 13;
	static final byte STATE_TURN = 12;
	static final byte STATE_STEP = 11;
	static final byte STATE_WAIT = 14;
	static final byte STATE_ATTACK = 30;
	static final byte STATE_FLEE = 32;
	static final byte STATE_HIT = 31;
	static final byte STATE_PATROL = 21;
	static final byte STATE_IDLE = 20;
	static final byte STATE_STUN = 23;
	static final byte STATE_RETREAT = 22;
	
	/**
	 * Normally two entries set by setOffset and used as the overlay's draw point. STATE_ATTACK
	 * replaces it with a single entry holding a vertical shake that paint adds to the player in
	 * category 4.
	 */
	protected short offset[];
	protected int frames[][];
	/**
	 * Overlay frames from world.hintLines. setState and setup clear them, and while present they
	 * can lengthen the animation cycle in update.
	 */
	protected int altFrames[];
	protected int flags;
	protected GameScreen world;
	/**
	 * Last result of updateVisible; checkHit rejects every probe while this is false.
	 */
	protected boolean visible;

/**
 * A non-positive size falls back to 3 or 12. state[7] starts at -1, so the sprite is hidden until
 * setState gives it a row.
 */
public Sprite(GameScreen game, int posSize, int stateSize) {
	world = game;
	if(posSize<=0)
		posSize = 3;
	if(stateSize<=0)
		stateSize = 12;
	position = new short[posSize];
	state = new byte[stateSize];
	state[7] = -1;
}

/**
 * A negative row makes paint return early and isBlocked report true.
 */
void clearFacing() { //clears facing, turns invisible in tile view
	state[7] = -1;
}

/**
 * Event 2 switches to WALK and event 4 to ATTACK. Event 3 switches to IDLE only for types 1 to 7.
 * Every other event or type leaves the state as it is.
 */
void handleEvent(int type, int target, int objId) {
	switch(type) { //general event listeners
	case 2:
		setState(0, STATE_WALK);
		break;
	case 4:
		setState(0, STATE_ATTACK);
		break;
	case 3:
		switch((flags>>4)&63) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			setState(0, STATE_IDLE);
			return;
		}
		break;
	}
}

/**
 * Fills outDirs, which needs at least four slots, with directions from most to least preferred:
 * index 0 is the main axis toward the target and index 3 points away from it. Positive y maps to
 * 0, positive x to 1, negative y to 2 and negative x to 3.
 */
void computeDirection(byte outDirs[], int tX, int tY) {
	// Moving the target ten times farther out keeps the rounding of the tile cell from hiding the
	// direction: with x=100 and a target at 110, the probe point becomes 200.
	tX = (tX-position[0])*10+position[0]; //generate point that is way in the direction of target
	tY = (tY-position[1])*10+position[1];
	short target[] = world.computeRect(tX,tY,null,true);
	int x = target[0]-state[0];
	int y = target[1]-state[1];
	// When |x| equals |y| the horizontal branch wins, and a zero difference on an axis counts as
	// the negative direction.
	if(Math.abs(y)>Math.abs(x)) { //vertical trajectory
		if(y>0) {
			outDirs[0] = 0;
			outDirs[3] = 2;
		} else {
			outDirs[0] = 2;
			outDirs[3] = 0;
		}
		if(x>0) {
			outDirs[1] = 1;
			outDirs[2] = 3;
		} else {
			outDirs[1] = 3;
			outDirs[2] = 1;
		}
	} else { //horizontal trajectory
		if(x>0) {
			outDirs[0] = 1;
			outDirs[3] = 3;
		} else {
			outDirs[0] = 3;
			outDirs[3] = 1;
		}
		if(y>0) {
			outDirs[1] = 0;
			outDirs[2] = 2;
		} else {
			outDirs[1] = 2;
			outDirs[2] = 0;
		}
	}
}

/**
 * Returns whether the sprite overlaps viewRect and stores the result in visible. Frameless sprites
 * are tested by tile cell against the view's cell range widened by one, and framed sprites by the
 * current frame's bounds. A framed sprite with a hidden row is always invisible.
 */
boolean	updateVisible(short viewRect[]) {
	boolean isIt;
	if(state[7]>=0||frames==null) isIt = true;
	else isIt = false;
	if(isIt) {
		if(frames==null)
			isIt = state[0]>=world.viewState[2]-1&&state[0]<world.viewState[4]+1&&state[1]>=world.viewState[3]-1&&state[1]<world.viewState[5]+1;
		else {
			short sRect[] = new short[4];
			int tX = position[0]+world.viewState[6];
			int tY = position[1]+world.viewState[7];
			// The cheap one-tile-margin screen test runs first, so computeBounds is only called
			// for sprites near the screen.
			if(tX>=-world.tileStepSize[10]&&tY>=-world.tileStepSize[11]&&tX<=world.tileStepSize[10]+world.viewBounds[2]&&tY<=world.tileStepSize[11]+world.viewBounds[3]) { //if in tile view and within vicinity of screen
				int spFrame[] = frames[state[7]];
				// The frame index is clamped because altFrames can push state[6] past the end of
				// this row.
				world.core.computeBounds(tX, tY, spFrame[Math.min(state[6], spFrame.length-1)], sRect, -1);
				isIt = GameCanvas.intersectRects(viewRect, sRect);
			} else isIt = false;
		}
	}
	if(visible!=isIt) {
		// Events 5 (appearing) and 12 (disappearing) fire only when the row is above 0, but redraw
		// bit 4 is set on every change.
		if(state[7]>0) {
			if(isIt) this.update(5, 0, 0);
			else this.update(12, 0, 0);
		}
		world.redrawFlags |= 4;
		visible = isIt;
	}
	return isIt;
}

void onTick(int frameSize) { }

/**
 * Hidden sprites draw nothing. In stage category 4 the player is shifted down by offset[0], the
 * shake written during STATE_HIT.
 */
void paint(Graphics gc, short clip[]) {
	if(state[7]<0) return;
	int tX = position[0]+world.viewState[6];
	int tY = position[1]+world.viewState[7];
	if(world.stageCategory(world.bitField(2, 0, false))==4&&this==world.player&&offset!=null)
		tY += offset[0];
	world.core.drawSpriteGroup(gc, frames[state[7]], tX, tY, Math.min(state[6], frames[state[7]].length-1), -1, clip);
}

/**
 * The overlay is drawn at offset rather than at position, and never in stage category 4.
 */
void paintOverlay(Graphics gc, short clip[]) {
	if(world.stageCategory(world.bitField(2,0,false))==4)
		return;
	if(altFrames!=null) {
		world.core.drawSpriteGroup(gc, altFrames, offset[0]+world.viewState[6], offset[1]+world.viewState[7], Math.min(state[6], altFrames.length-1), -1, clip);
	}
}

/**
 * When draw is 2 or more the depth comes from the tile cell: row*100+100-column, so cell (3,2)
 * gives 297. A later row always sorts deeper, and within a row a lower column sorts deeper. Below
 * 2 the pixel y is used.
 */
int getDepth(int draw) {
	return draw<2?position[1]:state[1]*100+100-state[0];
}

int[] getLastFrame() {
	return frames!=null?frames[frames.length-1]:null;
}

/**
 * Returns 1 for types 1 to 5 and 0 for every other type.
 */
int isMoving() {
	int type = (flags>>4)&63;
	return type>0&&type<6?1:0;
}

/**
 * Reads position and then state, the same order save writes them in.
 */
void load(DataInputStream inStrm) throws Exception {
	position = (short[]) world.core.readValue(inStrm, 0, 2);
	inStrm.read(state);
}

void onIdle(int frameSize) {
	
}

/**
 * Builds a box of half extents from flags around the sprite's view point and intersects it with
 * hitRect. Frameless sprites use half a tile plus 2 instead, and framed sprites that are hidden
 * never hit.
 */
boolean checkHit(short hitRect[], int x, int y) {
	if(!visible) return false;
	int rectW = (flags>>16)&255;
	int rectH = (flags>>24)&255;
	if(frames==null) {
		rectW = (world.tileStepSize[10]>>1)+2;
		rectH = (world.tileStepSize[11]>>1)+2;
	} else if(isBlocked(false))
		return false;
	short viewPoint[] = world.computeRect(position[0],position[1],null,false);
	short rect[] = {(short)(viewPoint[0]-rectW), (short)(viewPoint[1]-rectH), (short)(viewPoint[0]+rectW), (short)(viewPoint[1]+rectH)};
	int category = world.stageCategory(world.bitField(2,0,false));
	int type = (flags>>4)&63;
	// In category 3 the box for types 3, 4, 5 and 7 is pushed against one tile edge, bottom,
	// right, top and left in that order. For type 3 with view y 100, tile height 24 and rectH 6,
	// the box runs from 106 to 112.
	if(category==3)
		switch(type) {
		case 3:
			rect[3] = (short)(viewPoint[1]+(world.tileStepSize[11]>>1));
			rect[1] = (short)(rect[3]-rectH);
			break;
		case 4:
			rect[2] = (short)(viewPoint[0]+(world.tileStepSize[10]>>1));
			rect[0] = (short)(rect[2]-rectW);
			break;
		case 5:
			rect[1] = (short)(viewPoint[1]-(world.tileStepSize[11]>>1));
			rect[3] = (short)(rect[1]+rectH);
			break;
		case 7:
			rect[0] = (short)(viewPoint[0]-(world.tileStepSize[10]>>1));
			rect[2] = (short)(rect[0]+rectW);
			break;
		}
	return GameCanvas.intersectRects(hitRect, rect);
}

/**
 * A hidden sprite is always blocked. With ghost set, types 6 and above are blocked as well.
 */
boolean isBlocked(boolean ghost) {
	if(state[7]<0) return true;
	int type = (flags>>4)&63;
	if(ghost&&type>=6) return true;
	return false;
}

void save(DataOutputStream outStrm) throws Exception {
	world.core.writeValue(outStrm, position, 2);
	outStrm.write(state);
}

/**
 * Both coordinates must be non-negative to be stored; otherwise the offset stays at (0,0). The
 * overlay frames are loaded either way.
 */
void setOffset(int type, int x, int y) {
	offset = new short[2];
	if(x>=0)
	if(y>=0) {
		offset[0] = (short) x;
		offset[1] = (short) y;
	}
	altFrames = world.hintLines(type);
}

/**
 * Cell coordinates are cast to byte, so values outside -128..127 wrap. Passing null tileAnim keeps
 * the current frames and flags (animFlags is ignored). The row is reset to -1, so the caller must
 * call setState before the sprite shows.
 */
void setup(int x, int y, int tileAnim[][], int animFlags, int actMems, byte miscMems[]) {
	state[0] = state[2] = (byte) x;
	state[1] = state[3] = (byte) y;
	visible = false;
	altFrames = null;
	world.viewRect(state[2], state[3], position); //compute world coordinates of tile
	state[8] = (byte) actMems;
	state[7] = -1;
	if(tileAnim!=null) {
		flags = animFlags;
		frames = tileAnim;
		state[11] = 2;
	}
	// Clearing position[2] cancels any pending delayed event.
	position[2] = 0;
}

/**
 * Stores direction and code, clears altFrames and the state[4] counter, then picks the row for the
 * stage category and type. Categories, types or codes not listed here leave state[7] untouched,
 * and a sprite with no frames is hidden.
 */
void setState(int direction, int newState) {
	state[9] = (byte) direction;
	// samePose lets category-3 type-0 sprites keep their frame when the same state is set again.
	boolean samePose = (newState==state[10]);
	state[10] = (byte) newState;
	altFrames = null;
	
	int category = world.stageCategory(world.bitField(2,0,false));
	int type = (flags>>4)&63;
	state[4] = 0;
	if(frames==null)
		state[7] = -1;
	else switch(category) {
	case 2:
		state[6] = 0;
		switch(type) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 7:
		case 8:
			// Row is the code's last digit: STATE_TURN (12) gives row 2.
			state[7] = (byte) (newState%10);
			break;
		case 0:
			int facing = direction;
			boolean haltDraw = false;
			if(direction==3)
				haltDraw = true;
			// Each state has a pair of rows, and direction 3 takes the odd one. STATE_HALT with
			// direction 3 gives 3*2+1=7. Callers later read the facing back with state[7]%2.
			state[7] = (byte) ((newState%10)*2+(haltDraw?1:0));
			break;
		case 6:
			state[7] = 0;
			break;
		}
		break;
	case 3:
		switch(type) {
		case 0:
			switch(newState) {
			case STATE_IDLE:
				state[7] = 0;
				if(samePose==false) {
					// On switching between IDLE and PATROL the frame index is mirrored within the
					// new row: frame 3 of a 10-frame row becomes 6, and an index outside the row
					// resets to 0.
					if(state[6]<0||state[6]>(frames[state[7]].length-1))
						state[6] = 0;
					else state[6] = (byte) ((frames[state[7]].length-1)-state[6]);
				}
				break;
			case STATE_PATROL:
				state[7] = 1;
				if(samePose==false) {
					if(state[6]<0||state[6]>(frames[state[7]].length-1))
						state[6] = 0;
					else state[6] = (byte) ((frames[state[7]].length-1)-state[6]);
				}
				break;
			case STATE_STUN:
				state[7] = 2;
				state[6] = 0;
				break;
			}
			break;
		case 1:
		case 2:
			state[6] = 0;
			state[7] = 0;
			break;
		case 3:
		case 4:
		case 5:
		case 7:
			state[6] = 0;
			switch(newState) {
			case STATE_IDLE:
				state[7] = 0;
				break;
			case STATE_PATROL:
				state[7] = 1;
				break;
			} 
			break;
		case 6:
			state[7] = 0;
			state[6] = 0;
			break;
		}
		break;
	case 4:
		state[6] = 0;
		switch(type) {
		case 0:
			switch(newState) {
			case STATE_ATTACK:
				state[7] = 0;
				break;
			case STATE_HIT:
				state[7] = 1;
				break;
			case STATE_FLEE:
				state[7] = 2;
				break;
			} 
			break;
		case 1:
			// ATTACK, HIT and FLEE give rows 0, 1 and 2. Any other code gives a negative row,
			// which hides the sprite.
			state[7] = (byte) (newState-30);
			break;
		case 6:
			state[7] = 0;
			break;
		}
		break;
	}
}

void onStep(int act, boolean tPulse, boolean aPulse, boolean snapAnim, int alarmHit) { }

/**
 * Tests whether other's position lies in a zone shaped by type and facing state[9]. range is
 * counted in 24-pixel units with a fixed 12-pixel margin: type 1 with facing 1 and range 2 accepts
 * dX from 0 to 60 and |dY| up to 12. A facing outside 0 to 3 skips the checks for types 1 and 2
 * and returns true, and any type not listed returns false.
 */
boolean inRange(Sprite other, int type, int range) {
	int dX = other.position[0]-position[0];
	int dY = other.position[1]-position[1];
	byte facing = state[9];
	int margin = 12;
	range *= 24;
	switch(type) {
	case 1:
		switch(facing) {
		case 3:
			if(!((dY>=-margin&&dY<=margin))) return false;
			if(!((dX<=0&&dX>=-range-margin))) return false;
			break;
		case 1:
			if(!((dY>=-margin&&dY<=margin))) return false;
			if(!((dX>=0&&dX<=range+margin))) return false;
			break;
		case 2:
			if(!((dX>=-margin&&dX<=margin))) return false;
			if(!((dY<=0&&dY>=-range-margin))) return false;
			break;
		case 0:
			if(!((dX>=-margin&&dX<=margin))) return false;
			if(!((dY>=0&&dY<=range+margin))) return false;
			break;
		}
		break;
	case 2:
		switch(facing) {
		case 0:
		case 2:
			if(!((dX>=-margin&&dX<=margin))) return false;
			if(!((dY>=-range-margin&&dY<=range+margin))) return false;
			break;
		case 1:
		case 3:
			if(!((dY>=-margin&&dY<=margin))) return false;
			if(!((dX<=0&&dX>=-range-margin))) return false;
			break;
		}
		break;
	// The diamond test of 24 comes first, so a range larger than 0 cannot widen this zone beyond
	// that diamond.
	case 4:
		if(!(Math.abs(dX)+Math.abs(dY)<=margin*2))
			return false;
		if(!((Math.abs(dX)<=range+margin&&Math.abs(dY)<=margin+margin))) return false;
		break;
	case 5:
		if(!((Math.abs(dX)+Math.abs(dY)<=range+margin))) return false;
		break;
	default:
		return false;
	}
	return true;
}

/**
 * Moves the sprite on after its animation loop ends (update also calls it on every STATE_TURN tick
 * for non-zero types). Only the category, type and state pairs listed cause a change.
 */
private void handleStep(int type) {
	if(frames==null) return;
	int category = world.stageCategory(world.bitField(2,0,false));
	switch(category) {
	case 2:
		switch(type) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
			switch(state[10]) {
			case STATE_STEP:
				byte anim = world.tileTypes[1][7];
				// setup rebuilds the sprite from tile type table 1, which also zeroes state[8] and
				// hides it, so setState must follow to give it a row again.
				setup(state[0],state[1],world.core.animations[anim],world.core.animDurations[anim],0,null);
				setState(0, STATE_WALK);
				break;
			}
			break;
		case 2:
			setState(0, STATE_TURN);
			break;
		case 4:
			setState(0, STATE_WALK);
			break;
		}
		break;
	case 3:
		switch(type) {
		case 3:
		case 4:
		case 5:
		case 7:
			switch(state[10]) {
			case STATE_PATROL:
				setState(0, STATE_IDLE);
				break;
			}
			break;
		}
		break;
	case 4:
		switch(type) {
		case 1:
			switch(state[10]) {
			case STATE_HIT:
				setState(0, STATE_FLEE);
				break;
			}
			break;
		}
		break;
	}
}

/**
 * A non-negative event goes to the trigger tables and returns their result. A negative event runs
 * one tick of animation and movement. A hit on a frameless sprite returns true at once, which
 * skips the onStep call and the position[2] countdown.
 */
boolean update(int event, int act, int alarm) {
	int type = (flags>>4)&63;
	if(type==0) {
		byte image = state[7];
	}
	if(event>=0) {
		// Framed sprites of type 0 ignore events entirely.
		if(type<=0&&frames!=null) return false;
		if(state[8]>0)
			return world.triggerEvent(world.valueTables[state[8]], event, world.queryValue(-1, state[8], 0, false), world.queryValue(-1, 0, 0, false), world.textTables[state[8]], this);
		return world.triggerEvent(presetFlags, event, world.stageCategory(world.bitField(2, 0, false)), world.queryValue(-1, 0, 0, false), world.textTables[0], this);
	}
	boolean ticked = false;
	boolean looped = false;
	boolean snapped = false;
	int paused = 0;
	// In category 3 a positive state[4] freezes the animation.
	if(world.stageCategory(world.bitField(2, 0, false))==3&&state[4]>0)
		paused = 1;
	if(paused==0&&state[7]>=0&&frames!=null) {
		int delay = flags&0xf;
		// A delay below 2 advances every tick. Otherwise the frame advances only when counters[0]
		// is a multiple of the delay: delay 4 advances on 0, 4, 8 and so on.
		if(delay<2||world.counters[0]%delay==0) { //advance animation frame
			int length = frames[state[7]].length;
			if(altFrames!=null&&length<altFrames.length)
				length = altFrames.length;
			if(state[6]+1<length) {
				state[6]++;
				// snapped marks two thirds of the overlay: with 9 overlay frames it is set on
				// reaching frame 6.
				if(altFrames!=null&&state[6]==altFrames.length*2/3)
					snapped = true;
			} else {
				state[6] = 0;
				looped = true;
			}
			world.redrawFlags |= 1;
			ticked = true;
		}
	}
	switch(state[10]) {
	// Type 0 moves step pixels in direction state[9]. A hit sprite is notified with event 4, then
	// either lets the move through (walking type 2, type 6) or is pushed into STEP and blocks the
	// move. A hit equal to this sprite also blocks it.
	case STATE_STEP:
		if(type==0) {
			int step = (flags>>10)&63;
			int halfW = (flags>>16)&255;
			int halfH = (flags>>24)&255;
			short next[] = world.stepPosition(position[0], position[1], step, state[9]);
			short nX = next[0];
			short nY = next[1];
			Sprite hit = world.findSprite(nX, nY, halfW, halfH, this, true);
			if(hit!=null&&hit!=this) {
				if(hit.frames==null) return true;
				hit.update(4, 0, 0);
				switch((hit.flags>>4)&63) {
				case 1:
				case 3:
				case 5:
				case 7:
				case 8:
					if(hit.state[10]==STATE_WALK)
						hit.setState(0, STATE_STEP);
					break;
				case 2:
					if(hit.state[10]==STATE_WALK)
						hit = null;
					break;
				case 4:
					if(hit.state[10]==STATE_WALK) {
						hit.setState(0, STATE_STEP);
						break;
					}
					// A type-4 sprite that is not walking puts the player into STATE_CHASE, whose
					// loop ends with world.menuPending.
					world.player.setState(state[9], STATE_CHASE);
					break;
				case 6:
					hit.state[7] = -1;
					world.player.check(0, 1, true);
					hit = null;
					break;
				}
			}
			if(hit==null) {
				position[0] = nX;
				position[1] = nY;
				short cell[] = world.computeRect(position[0], position[1], null, true);
				state[0] = (byte) cell[0];
				state[1] = (byte) cell[1];
				if(type==0)
					world.followPosition(position[0], position[1], false, false);
				// The probe under the feet is a third as wide. With nothing there, or with a type
				// 1 to 8 sprite there, the sprite switches to HALT. state[9] and state[4] are
				// written after setState because setState overwrites both.
				Sprite below = world.findSprite(nX, (short)(nY+halfH), halfW/3, halfH, this, true);
				if(below==null) {
					setState(state[9], STATE_HALT);
					state[9] = 0;
					state[4] = 2;
				} else {
					switch((below.flags>>4)&63) {
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
						setState(state[9], STATE_HALT);
						state[9] = 0;
						state[4] = 2;
						break;
					}
				}
				world.redrawFlags |= 2;
			}
			break;
		}
		if(looped)
			handleStep(type);
		break;
	// Each type-0 tick moves a distance that shrinks as state[4] counts down. With step 7 and
	// state[4]=4, scaled is 28/14*3/2=3, and the move is 3*3/2=4 pixels. A speed of 1 sets
	// state[4] to 1, so that tick ends the turn and switches to HALT.
	case STATE_TURN:
		if(type==0) {
			int dist = ((flags>>10)&63)*state[4];
			TimerPanel player = world.player;
			int scaled = dist/14*3/2;
			int speed = scaled==0?1:scaled;
			if(speed==1)
				state[4] = 1;
			int halfW = (flags>>16)&255;
			int halfH = (flags>>24)&255;
			int dir;
			switch(state[9]) {
			case 1:
				dir = 5;
				break;
			case 3:
				dir = 6;
				break;
			default:
				dir = 2;
				break;
			}
			short next[] = world.stepPosition(position[0], position[1], speed*3/2, dir);
			short nX = next[0];
			short nY = next[1];
			Sprite hit = world.findSprite(nX, nY, halfW, halfH, this, true);
			// Every framed sprite hit here is notified with event 4 and then let through.
			if(hit!=null&&hit!=this) {
				if(hit.frames==null) return true;
				hit.update(4, 0, 0);
				switch((hit.flags>>4)&63) {
				case 1:
				case 3:
				case 5:
				case 7:
				case 8:
					if(hit.state[10]==STATE_WALK)
						hit.setState(0, STATE_STEP);
					break;
				case 6:
					hit.state[7] = -1;
					world.player.check(0, 1, true);
					break;
				}
				hit = null;
			}
			if(hit==this) {
				setState(state[7]%2==0?1:3, STATE_HALT);
				state[9] = 0;
			}
			if(hit==null) {
				position[0] = nX;
				position[1] = nY;
				short cell[] = world.computeRect(position[0], position[1], null, true);
				state[0] = (byte) cell[0];
				state[1] = (byte) cell[1];
				if(type==0)
					world.followPosition(position[0], position[1], false, false);
				world.redrawFlags |= 2;
			}
			state[4]--;
			if(state[4]<=0) {
				setState(state[7]%2==0?1:3, STATE_HALT);
				state[9] = 0;
			}
			break;
		}
		handleStep(type);
		break;
	// Moves 3*step pixels per tick, using direction 4, 7 or 0 by state[9]. When it meets a sprite,
	// the hit's type decides whether it lands, either walking at a y snapped to the hit or waiting
	// on it, or keeps going. Each branch sets hit to null so the snapped position is applied
	// below.
	case STATE_HALT: {
		int dist = ((flags>>10)&63)*2;
		int halfW = (flags>>16)&255;
		int halfH = (flags>>24)&255;
		int dir;
		switch(state[9]) {
		case 1:
			dir = 4;
			break;
		case 3:
			dir = 7;
			break;
		default:
			dir = 0;
			break;
		}
		short next[] = world.stepPosition(position[0], position[1], dist*3/2, dir);
		short nX = next[0];
		short nY = next[1];
		Sprite hit = world.findSprite(nX, nY, halfW, halfH, this, true);
		if(hit!=null&&hit!=this) {
			if(hit.frames==null) return true;
			hit.update(4, 0, 0);
			int hitType = (hit.flags>>4)&63;
			int hitW = (hit.flags>>16)&255;
			int hitH = (hit.flags>>24)&255;
			switch(hitType) {
			case 1:
			case 3:
			case 5:
			case 7:
			case 8:
				if(hit.state[10]==STATE_WALK)
					hit.setState(0, STATE_STEP);
				// Type 8 sprites are pushed into STEP but do not stop the fall.
				if(hitType!=8) {
					setState(state[7]%2==0?1:3, STATE_WALK);
					nY = (short)(hit.position[1]+world.tileStepSize[10]/2-halfH);
				}
				hit = null;
				break;
			case 4:
				setState(state[7]%2==0?1:3, STATE_WALK);
				nY = (short)(hit.position[1]-4-halfH);
				hit = null;
				break;
			case 6:
				hit.state[7] = -1;
				world.player.check(0, 1, true);
				hit = null;
				break;
			case 10:
				setState(0, STATE_WAIT);
				nY = hit.position[1];
				hit = null;
				break;
			case 11:
			case 12:
				setState(3, STATE_WAIT);
				nY = hit.position[1];
				hit = null;
				break;
			// These types are landed on only when they lie below the sprite's bottom edge, and
			// then the sprite rests hitH+halfH above the hit's y.
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
				if(hit.position[1]>position[1]+halfH) {
					setState(state[7]%2==0?1:3, STATE_WALK);
					nY = (short)(hit.position[1]-hitH-halfH);
				}
				hit = null;
				break;
			default:
				setState(state[7]%2==0?1:3, STATE_WALK);
				nY = (short)(hit.position[1]+world.tileStepSize[10]/2-halfH);
				hit = null;
				break;
			}
		}
		// A blocked, straight fall below mid-screen looks up the map tile under the current cell.
		// Tile types 10 to 12 switch to WAIT and 13 to 22 land on top of the tile. Any other tile,
		// or a blocked fall higher up, halts again with direction 0.
		if(hit==this) {
			if(state[9]==0&&position[1]+world.viewState[7]>GameCanvas.screenHeight/2) {
				int tile = (world.mapGrid[state[1]][state[0]]>>world.tileStepSize[2])&world.levelValues[1];
				byte anim = world.tileTypes[0][tile-1];
				int tileFlags = world.core.animDurations[anim];
				short cellPos[] = world.viewRect(state[0], state[1], null);
				switch((tileFlags>>4)&63) {
				case 10:
				case 11:
				case 12:
					setState(0, STATE_WAIT);
					position[1] = cellPos[1];
					break;
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
				case 21:
				case 22:
					setState(state[7]%2==0?1:3, STATE_WALK);
					position[1] = (short)(cellPos[1]-((tileFlags>>24)&255)-halfH);
					break;
				}
			} else {
				setState(state[7]%2==0?1:3, STATE_HALT);
				state[9] = 0;
			}
		}
		if(hit==null) {
			position[0] = nX;
			position[1] = nY;
			short cell[] = world.computeRect(position[0], position[1], null, true);
			state[0] = (byte) cell[0];
			state[1] = (byte) cell[1];
			if(type==0)
				world.followPosition(position[0], position[1], false, false);
			world.redrawFlags |= 2;
		}
		break;
	}
	// Moves step pixels in direction 3 each tick. On tile types 10 to 12 it is pushed back by the
	// tile's own step, unless it faces direction 1 with a zero counter, in which case it moves
	// forward by its step. Hits of type 6 and of types 10 to 12 let the move through.
	case STATE_WAIT: {
		int step = (flags>>10)&63;
		int halfW = (flags>>16)&255;
		int halfH = (flags>>24)&255;
		short next[] = world.stepPosition(position[0], position[1], step, 3);
		short nX = next[0];
		short nY = next[1];
		int tile = (world.mapGrid[state[1]][state[0]]>>world.tileStepSize[2])&world.levelValues[1];
		byte anim = world.tileTypes[0][tile-1];
		int tileFlags = world.core.animDurations[anim];
		switch((tileFlags>>4)&63) {
		case 10:
		case 11:
		case 12:
			if(state[9]==1&&state[4]==0) {
				nX = (short)(position[0]+((flags>>10)&63));
				break;
			}
			nX -= (tileFlags>>10)&63;
			break;
		}
		Sprite hit = world.findSprite(nX, nY, halfW, halfH, this, true);
		if(hit!=null&&hit!=this) {
			if(hit.frames==null) return true;
			hit.update(4, 0, 0);
			switch((hit.flags>>4)&63) {
			case 6:
				hit.state[7] = -1;
				world.player.check(0, 1, true);
				hit = null;
				break;
			case 10:
			case 11:
			case 12:
				hit = null;
				break;
			}
		}
		if(hit==null) {
			position[0] = nX;
			position[1] = nY;
			short cell[] = world.computeRect(position[0], position[1], null, true);
			state[0] = (byte) cell[0];
			state[1] = (byte) cell[1];
			if(type==0)
				world.followPosition(position[0], position[1], false, false);
			world.redrawFlags |= 2;
		}
		break;
	}
	// When the animation loops the sprite hides and the world is told a menu is pending.
	case STATE_CHASE:
		if(looped) {
			state[7] = -1;
			world.menuPending = true;
		}
		break;
	// Type 0 moves in direction state[9]-1, so 0 means standing still. Each part of the current
	// frame is tested for collisions, and the first part that hits decides the outcome. A positive
	// state[4] is a cooldown that blocks new bounces.
	case STATE_IDLE:
	case STATE_PATROL:
		if(type==0) {
			if(state[4]>0) {
				state[4]--;
				world.redrawFlags |= 1;
			}
			short nX = position[0];
			short nY = position[1];
			int step = (flags>>10)&63;
			// Speed doubles while the player has no pause ticks left; otherwise one pause tick is
			// used up instead.
			if(state[9]>0) {
				if(world.player.pauseTicks>0)
					world.player.pauseTicks--;
				else step *= 2;
				short next[] = world.stepPosition(position[0], position[1], step, state[9]-1);
				int halfW = (flags>>16)&255;
				int halfH = (flags>>24)&255;
				nX = next[0];
				nY = next[1];
			}
			int parts[] = {frames[state[7]][state[6]]};
			// A frame entry with the top bit set indexes frameTable for a list of parts. A plain
			// entry becomes a one-element list, and the loop from 1 to length-2 then tests
			// nothing.
			if(parts[0]>>31!=0)
				parts = world.core.frameTable[parts[0]&0x7fffffff];
			int free = 1;
			for(int p=1; p<parts.length-1; p++) { //test each part of the frame for collisions
				// Part packing: bits 20-30 hold the sprite id, bits 10-19 x and bits 0-9 y, both
				// biased by 512, so an x field of 530 puts the part 18 pixels right of nX.
				int frameId = (parts[p]>>20)&0x7ff;
				int pX = ((parts[p]>>10)&0x3ff)-512+nX;
				int pY = (parts[p]&0x3ff)-512+nY;
				int sizeIndex = frameId<<1;
				int partW = ((world.core.spriteTable[sizeIndex+1]>>12)&0xfff)/2;
				int partH = (world.core.spriteTable[sizeIndex+1]&0xfff)/2;
				Sprite hit = world.findSprite(pX, pY, partW, partH, this, true);
				if(hit!=null&&hit!=this) {
					if(hit.frames==null) return true;
					if(hit.update(4, 0, 0)) return true;
					int hitType = (hit.flags>>4)&63;
					switch(hitType) {
					case 1:
					case 2:
						hit = null;
						break;
					// Pushers of types 3, 4, 5 and 7 put the hit into PATROL and flip this sprite
					// between IDLE and PATROL, each with its own direction. The hit stays set, so
					// the move is blocked for this tick.
					case 3:
						if(hit.state[10]!=STATE_PATROL) {
							hit.setState(0, STATE_PATROL);
							setState(3, 41-state[10]);
						}
						break;
					case 4:
						if(hit.state[10]!=STATE_PATROL) {
							hit.setState(0, STATE_PATROL);
							setState(4, 41-state[10]);
						}
						break;
					case 5:
						if(hit.state[10]!=STATE_PATROL) {
							hit.setState(0, STATE_PATROL);
							setState(1, 41-state[10]);
						}
						break;
					case 6:
						hit.state[7] = -1;
						world.player.check(0, 1, true);
						break;
					case 7:
						if(hit.state[10]!=STATE_PATROL) {
							hit.setState(0, STATE_PATROL);
							setState(2, 41-state[10]);
						}
						break;
					default:
						// Bounce: a moving sprite reverses with 5-direction, so 1 and 4 swap and 2
						// and 3 swap. A standing sprite picks a direction from its frame index and
						// the part that touched.
						if(state[4]<=0) {
							if(state[9]>0)
								setState(5-state[9], state[10]);
							else switch(state[10]) { //bounce direction depends on the frame and the colliding part
							case STATE_IDLE:
								switch(state[6]) {
								case 0: case 1: case 2: case 3: case 4: case 5: case 6:
									switch(p) {
									case 1: case 3: case 5: case 7:
										setState(3, STATE_IDLE);
										break;
									case 2: case 4: case 6: case 8:
										setState(1, STATE_IDLE);
										break;
									}
									break;
								case 7: case 8: case 9: case 10:
									switch(p) {
									case 1: case 3: case 5:
										setState(2, STATE_IDLE);
										break;
									case 2: case 4:
										setState(4, STATE_IDLE);
										break;
									case 6: case 8:
										setState(1, STATE_IDLE);
										break;
									case 7: case 9:
										setState(3, STATE_IDLE);
										break;
									}
									break;
								case 11: case 12: case 13: case 14: case 15: case 16: case 17: case 18:
								case 22: case 23: case 24: case 25: case 26: case 27: case 28: case 29:
									switch(p) {
									case 1: case 3: case 5: case 7: case 9:
										setState(2, STATE_IDLE);
										break;
									case 2: case 4: case 6: case 8:
										setState(4, STATE_IDLE);
										break;
									}
									break;
								case 19: case 20: case 21:
									switch(p) {
									case 1: case 3: case 5:
										setState(2, STATE_IDLE);
										break;
									case 2: case 4: case 6:
										setState(4, STATE_IDLE);
										break;
									}
									break;
								case 30: case 31: case 32: case 33:
									switch(p) {
									case 1: case 3: case 5:
										setState(2, STATE_IDLE);
										break;
									case 2: case 4:
										setState(4, STATE_IDLE);
										break;
									case 6: case 8:
										setState(3, STATE_IDLE);
										break;
									case 7: case 9:
										setState(1, STATE_IDLE);
										break;
									}
									break;
								case 34: case 35: case 36: case 37: case 38: case 39:
									switch(p) {
									case 1: case 3: case 5: case 7:
										setState(1, STATE_IDLE);
										break;
									case 2: case 4: case 6: case 8:
										setState(3, STATE_IDLE);
										break;
									}
									break;
								}
								break;
							case STATE_PATROL:
								switch(state[6]) {
								case 0: case 1: case 2: case 3: case 4: case 5:
									switch(p) {
									case 1: case 3: case 5: case 7:
										setState(3, STATE_PATROL);
										break;
									case 2: case 4: case 6: case 8:
										setState(1, STATE_PATROL);
										break;
									}
									break;
								case 6: case 7: case 8: case 9:
									switch(p) {
									case 1: case 3: case 5:
										setState(4, STATE_PATROL);
										break;
									case 2: case 4:
										setState(2, STATE_PATROL);
										break;
									case 6: case 8:
										setState(1, STATE_PATROL);
										break;
									case 7: case 9:
										setState(3, STATE_PATROL);
										break;
									}
									break;
								case 10: case 11: case 12: case 13: case 14: case 15: case 16: case 17:
								case 21: case 22: case 23: case 24: case 25: case 26: case 27: case 28:
									switch(p) {
									case 1: case 3: case 5: case 7: case 9:
										setState(4, STATE_PATROL);
										break;
									case 2: case 4: case 6: case 8:
										setState(2, STATE_PATROL);
										break;
									}
									break;
								case 18: case 19: case 20:
									switch(p) {
									case 1: case 3: case 5:
										setState(4, STATE_PATROL);
										break;
									case 2: case 4: case 6:
										setState(2, STATE_PATROL);
										break;
									}
									break;
								case 29: case 30: case 31: case 32:
									switch(p) {
									case 1: case 3: case 5:
										setState(4, STATE_PATROL);
										break;
									case 2: case 4:
										setState(2, STATE_PATROL);
										break;
									case 6: case 8:
										setState(3, STATE_PATROL);
										break;
									case 7: case 9:
										setState(1, STATE_PATROL);
										break;
									}
									break;
								case 33: case 34: case 35: case 36: case 37: case 38: case 39:
									switch(p) {
									case 1: case 3: case 5: case 7:
										setState(1, STATE_PATROL);
										break;
									case 2: case 4: case 6: case 8:
										setState(3, STATE_PATROL);
										break;
									}
									break;
								}
								break;
							}
							// The step back uses the new direction. state[4] is set after
							// setState, which clears it, and starts a 5-tick cooldown. The contact
							// point is recorded as the overlay offset, and the frame is rewound by
							// one, wrapping to the row's end.
							short back[] = world.stepPosition(position[0], position[1], step, state[9]-1);
							state[4] = 5;
							setOffset(0, pX, pY);
							nX = back[0];
							nY = back[1];
							state[6]--;
							if(state[6]<0)
								state[6] = (byte) (frames[state[7]].length-1);
							// Unless the player's check with code 4 returns true, the bounce also
							// stuns the sprite.
							if(hitType!=3&&hitType!=4&&hitType!=5&&hitType!=7&&!world.player.check(4, -1, true))
								setState(0, STATE_STUN);
							hit = null;
						}
						break;
					}
					// This break leaves the parts loop, so a pass-through or bounce ends testing
					// with the move still allowed.
					if(hit==null)
						break;
				}
				if(hit!=null) {
					free = 0;
					break;
				}
			}
			if(free!=0) {
				position[0] = nX;
				position[1] = nY;
				short cell[] = world.computeRect(position[0], position[1], null, true);
				state[0] = (byte) cell[0];
				state[1] = (byte) cell[1];
				if(type==0)
					world.followPosition(position[0], position[1], false, false);
				world.redrawFlags |= 2;
			}
			break;
		}
		if(looped)
			handleStep(type);
		break;
	// The stun ends by hiding the sprite once its animation loops.
	case STATE_STUN:
		if(looped)
			clearFacing();
		break;
	case STATE_ATTACK:
		if(looped) {
			if(type==0) {
				// A one-element offset is created for the HIT shake. Direction -1 means the sprite
				// does not move until a direction is set.
				offset = new short[1];
				setState(-1, STATE_HIT);
				break;
			}
			handleStep(type);
		}
		break;
	case STATE_HIT:
		if(type==0) {
			if(state[4]>0)
				state[4]--;
			int halfW = (flags>>16)&255;
			int halfH = (flags>>24)&255;
			// On each loop the shake is -1, 0 or 1 times a random value up to halfH/4, chosen by
			// counters[0]%3.
			if(looped)
				offset[0] = (short) ((world.counters[0]%3-1)*world.randomInt(halfH/4));
			int step = (flags>>10)&63;
			if(state[9]>-1) {
				short next[] = world.stepPosition(position[0], position[1], step, state[9]);
				short nX = next[0];
				short nY = next[1];
				Sprite hit = world.findSprite(nX, nY, halfW, halfH, this, true);
				if(hit!=null&&hit!=this) {
					if(hit.frames==null) return true;
					if(hit.update(4, 0, 0)) return true;
					// A type-1 hit that is not attacking plays cue 13 and blocks the move, while
					// an attacking one makes this sprite flee. Type 3 lets it move half a step
					// instead.
					switch((hit.flags>>4)&63) {
					case 1:
						if(hit.state[10]!=STATE_ATTACK) {
							world.playCue(13, false);
							break;
						}
						setState(state[9], STATE_FLEE);
						hit = null;
						break;
					case 3:
						short half[] = world.stepPosition(position[0], position[1], step/2, state[9]);
						nX = half[0];
						nY = half[1];
						hit = null;
						break;
					case 6:
						hit.state[7] = -1;
						world.player.check(0, 1, true);
						hit = null;
						break;
					default:
						setState(state[9], STATE_FLEE);
						hit = null;
						break;
					}
				}
				if(hit==null) {
					position[0] = nX;
					position[1] = nY;
					short cell[] = world.computeRect(position[0], position[1], null, true);
					state[0] = (byte) cell[0];
					state[1] = (byte) cell[1];
					world.redrawFlags |= 2;
				}
			}
			// The view centre drifts step/4 each tick in direction 2 and is clamped so the sprite
			// stays at least one tile inside the left, right and top edges. Once its top passes
			// the bottom of the screen it switches to FLEE.
			int drift = step/4;
			short view[] = world.stepPosition(GameCanvas.screenWidth/2-world.viewState[6], GameCanvas.screenHeight/2-world.viewState[7], drift, 2);
			short sX = view[0];
			short sY = view[1];
			if(position[0]-halfW+world.viewState[6]<world.tileStepSize[10])
				sX = (short) (position[0]-halfW-world.tileStepSize[10]+GameCanvas.screenWidth/2);
			if(position[0]+halfW+world.viewState[6]>GameCanvas.screenWidth-world.tileStepSize[10])
				sX = (short) (position[0]+halfW+world.tileStepSize[10]-GameCanvas.screenWidth/2);
			if(position[1]-halfH+world.viewState[7]<world.tileStepSize[11])
				sY = (short) (position[1]-halfH-world.tileStepSize[11]+GameCanvas.screenHeight/2);
			if(position[1]-halfH+world.viewState[7]>GameCanvas.screenHeight)
				setState(state[9], STATE_FLEE);
			world.scrollView(sX, sY, false, false, true);
			break;
		}
		if(looped)
			handleStep(type);
		break;
	// Only type 0 hides when the flee animation loops.
	case STATE_FLEE:
		if(looped&&type==0)
			clearFacing();
		break;
	}
	// onStep is an empty hook here; it receives whether a frame advanced, looped or reached the
	// overlay snap point.
	onStep(act, ticked, looped, snapped, alarm);
	// Event 8 goes through the same event path, and its result becomes update's return value; a
	// value of 1 fires it on this tick.
	if(position[2]>0) { //countdown to a delayed event
		position[2]--;
		if(position[2]<=0) {
			return update(8, 0, 0);
		}
	}
	return false;
}

}

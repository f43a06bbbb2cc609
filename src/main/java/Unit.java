/*
 * Models one battlefield object (its sprite, health, facing, waypoint route and per-kind
 * behaviour) together with static state shared by every unit, such as ammo counts, the nine blast
 * slots, the grenade countdown and HUD colours. Units are built from explicit parameters or from a
 * packed level record. After that, update() runs each frame: it refreshes inView, applies the
 * rules for the unit's kind and finally advances the sprite. Walking uses setTarget to prepare a
 * Bresenham line that stepToward follows a few pixels per call, while setState maps a state and
 * facing to an animation. Explosions spread through the shared blast slots: triggerBlast arms a
 * slot, and units inside its radius lose health or chain into further blasts on the frame its
 * timer reads 1.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit {

    /**
     * Half-width in pixels of the pointer hit box isPointerOver uses for kind 2 units, indexed by
     * variant, so kind 2 variants must stay within 0..4.
     */
    public short pointerHalfWidthByVariant[] = { 10, 10, 10, 4, 0 };
    /**
     * Half-width isPointerOver uses for kind 0 units.
     */
    public short defaultPointerHalfWidth = 10;

    /**
     * waypointIndex points into waypointX/waypointY. Kind 2 patrols wrap it back to 0, a walking
     * squad member goes idle once it passes the last entry, and the kind 0 variant 3 unit also
     * wraps it.
     */
    public short waypointCount = 0, waypointIndex = 0; // pre-computed patrol points
    public short[] waypointX, waypointY;
    public int kind = 0;
    public int variant = 0;
    /**
     * Index of this unit in Battle.objects; static helpers such as triggerBlast and isInBlast look
     * the unit up again through it. Kind 7 units get 127.
     */
    public short slot = -1;
    /**
     * Index into Game.ambientUnits of the effect this unit claimed through spawnEffect, or -1 when
     * it holds none.
     */
    public byte effectSlot = -1;
    public byte flags = 0;
    public boolean finished = false;
    public int typeIndex = 0;
    public int baseFrame = 0;
    public Sprite sprite = null;
    public boolean inView = false;
    public int extraIndex = -1;
    /**
     * Read on Game.cursor as the Battle.objects slot under the pointer; a kind 7 unit uses it as
     * the unit whose top it follows.
     */
    public int targetSlot = -1;
    public boolean showHealth = false;
    /**
     * Behaviour code. In the shown code 0 is idle, 1 walking, 2 the attack animation, 3 the
     * wind-up before attacking, 4 waiting at a waypoint, 9 facing a seen target, and 6, 7 and 8 a
     * timed cycle used by kind 2 variant 2.
     */
    public byte state = 0;
    /**
     * Frame countdown whose start value setState picks per state; the AI and the stationary logic
     * act once it goes negative.
     */
    public short timer = 0;
    /**
     * Compass index 0..7 from directionOf, clockwise in screen coordinates: 0 up, 2 right, 4 down,
     * 6 left, with the odd values as diagonals.
     */
    public byte direction = 0;
    public boolean moving = false;
    /**
     * Row of targetInfo, and so the Battle.objects slot, of the closest valid squad member. On
     * Battle.objects[2] the same field is read as the heal target in update and as the white frame
     * in drawSlotFrames.
     */
    public int bestTarget = 0;
    /**
     * One row per squad member. INFO_DIR -1 means the member is not a usable target, and INFO_DIST
     * is reset to 174*174 so that rejected rows never beat an accepted one.
     */
    public int[][] targetInfo = null;
    /* row size and column indices of targetInfo */
    public static int INFO_SIZE = 4;
    public static int INFO_DX = 0;
    public static int INFO_DY = 1;
    public static int INFO_DIST = 2;
    public static int INFO_DIR = 3;
    /**
     * drawHealthBar only fills its bar when this is 32, 128, 256 or 512.
     */
    public int maxHealth = 256;
    public int health;
    /**
     * Point that setTarget last aimed at; -1 until then.
     */
    public int targetX = -1;
    public int targetY = -1;
    /**
     * Per-axis step of +1 or -1 toward the target, and the doubled absolute distances that
     * stepToward feeds into its Bresenham loop.
     */
    public int stepX = 0, stepY = 0;
    public int deltaX = 0, deltaY = 0;
    /**
     * Bresenham decision value: it is raised by the minor delta on each major-axis step, and a
     * minor-axis step is taken once it reaches 0.
     */
    public int errorTerm = 0;
    /**
     * Facing set by setTarget; stepToward switches back to it when aiming has turned the unit, so
     * the walk stays on its line.
     */
    public byte savedDirection = -1;
    /**
     * For kind 2 variant 2 this is the level-given delay plus a random extra. On units in
     * Game.ambientUnits it holds the owner's slot, and a negative value marks the effect as free,
     * which spawnEffect and the grenade code rely on.
     */
    public short attackDelay = 0;
    /**
     * On squad members it holds the frames of the red hit flash, set to stunDuration. On kind 2
     * variant 2 it counts down a budget refilled from attackDelay, and the unit moves to state 8
     * once it goes negative.
     */
    public short stunTimer = 0;
    /**
     * Marked by a kind 2 variant 1 attack for squad slots it has already hurt; the blast check in
     * update clears the mark instead of dealing the 200 blast damage a second time.
     */
    public static final boolean hitByUnit[] = { false, false, false }; // track if a unit has been hit by an explosion
    /**
     * Slot whose progress drawClimbBar draws; pickup and climb checks in update set it.
     */
    public static byte focusedSlot = -1;
    public static byte attackTarget = -1;
    public static boolean firstSpawn = true;
    public static short primaryAmmoMax = 100;
    public static short secondaryAmmoMax = 25;
    public static short grenadeMax = 4;
    public static short primaryAmmo, secondaryAmmo, medkitCount, grenadeCount;
    /**
     * 8.8 fixed-point slope limits in directionOf: a |dy|/|dx| ratio below 104/256 (about 0.41)
     * counts as horizontal, and one at or above 603/256 (about 2.36) counts as vertical.
     */
    public static short slopeLow = 104;
    public static short slopeHigh = 603;
    /**
     * Per-frame firing flags read in update. Kind 2 and kind 5 units under the cursor take shot
     * damage or explode from them.
     */
    public static boolean autoFire = false;
    public static boolean primaryFired = false;
    public static boolean secondaryFired = false;
    public static boolean attackActive = false;
    public static boolean climbDone = false;
    public static boolean healReady = false;
    /**
     * Set to 2 when grenadeTimer reaches 0; units take grenade damage in update on the frame it
     * equals 1.
     */
    public static byte grenadeBlastTimer = 0;
    public static boolean climbQueued = false;
    public static boolean pickupQueued = false;
    public static boolean attackQueued = false;
    public static boolean healQueued = false;
    public static boolean paused = false;
    public static boolean cutsceneActive = false;
    public static boolean restartRequested = false;
    public static boolean dying = false;
    /**
     * Nine shared blast slots: 0 is free, triggerBlast arms a slot with 2 at the exploding unit's
     * position, and units within 60 px of that point are hit while the timer reads 1.
     */
    public static byte[] blastTimers;
    public static short[] blastX;
    public static short[] blastY;
    /**
     * Grenade countdown; -10 means idle and any larger value makes the kind 0 variant 2 update
     * step it down.
     */
    public static byte grenadeTimer = -10;
    public static int grenadeX;
    public static int grenadeY;
    /**
     * Climb countdown; -1 is idle. Update counts it down, and when it reaches 0 it returns to -1
     * and raises climbDone. drawClimbBar draws while it is between 1 and 31.
     */
    public static byte climbTimer = -1;
    public static byte attackCooldown = -1;
    public static int playerDistSq = 0; // squared distance to the last target in range
    public static final short[] damageByVariant = { 8, 30, 12 };
    /**
     * Colour drawHud used last, so the left HUD area is refilled only when the health colour
     * changes.
     */
    public static int lastBarColor;
    /**
     * Per-slot x positions of the bottom panels: the 5 px marker, the panel's left edge and the
     * start of the health bar.
     */
    public static final short[] slotMarkerX = { 66, 148, 229 };
    public static final short[] slotLeftX = { 0, 78, 160 }; // left bound of each slot panel
    public static final short[] slotBarStartX = { 20, 98, 180 }; // health bar starting point
    /**
     * drawSpinner alternates between a full ellipse and rotating arcs on each call; spinAngle
     * advances 40 degrees on every other call.
     */
    public static boolean spinFlag = true;
    public static int spinAngle = 0;
    /**
     * drawPulse adds these deltas each frame and flips them at the limits. Starting from 200x150
     * the ellipse shrinks by 28x19 steps to 88x74, then grows back to 200x150, so its width swings
     * between 88 and 200.
     */
    public static int pulseDeltaW = -28;
    public static int pulseDeltaH = -19;
    public static int pulseW = 200, pulseH = 150;
    /**
     * Frames of hit flash given to any unit that takes damage.
     */
    public static byte stunDuration = 3;
    public static final byte[] dirFrameOffset = { 0, 5, 8, 13, 16, 21, 24, 29 };
    public static final byte[] aimDirOffset = { 0, -2, -2, -4, -4, -6, -6, 0 };

    /**
     * Any kind that reaches the switch needs a sprite, so only kind 8 and units outside the switch
     * may pass animation -1 safely.
     */
    public Unit(int unitKind, int unitVariant, int typeId, int animation, byte imageId, int x, int y) {
	kind = unitKind;
	variant = unitVariant;
	typeIndex = typeId;
	// With animation -1 no sprite is built, so setPosition and every later use of sprite must be
	// avoided for such a unit.
	if (animation != -1) {
	    sprite = new Sprite(animation);
	    sprite.setType(typeIndex);
	    sprite.animation = animation;
	    sprite.hidden = false;
	    sprite.id = imageId;
	    setPosition(x, y);
	}
	// The image loads whenever imageId is not -1, even when no sprite was created.
	if (imageId != -1) {
	    Game.loadImage(imageId);
	}
	/* looping and layer rules */
	switch (kind) {
	case 7:
	    sprite.looping = true;
	    sprite.layer = 2;
	    // Kind 7 units get slot 127 instead of an index in Battle.objects.
	    slot = 127;
	    break;
	case 8:
	    sprite.layer = 2;
	    break;
	default:
	    // Variants 0, 1, 5 and 7 play once and the others loop. The layer ends up 2 in both
	    // branches because of the assignment that follows.
	    if (variant != 1 && variant != 0 && variant != 5 && variant != 7) {
		sprite.looping = true;
		sprite.layer = 2;
	    } else {
		sprite.looping = false;
	    }
	    sprite.layer = 2;
	    // A negative attackDelay marks the unit as a free effect for spawnEffect and the grenade
	    // code, so units from the default branch start out free, while kinds 7 and 8 keep 0.
	    attackDelay = -1;
	    break;
	}
    }

    /**
     * Reads one unit record starting at cursor[0]; the one-element array acts as an in/out read
     * position shared across records.
     */
    public Unit(byte[] data, int[] cursor, short slot) {
	/*
	 * Record layout: x, y (shorts), sprite frame, kind, variant, type,
	 * sprite id, [attack delay, only for kind 2 variant 2], animation set,
	 * waypoint count, waypoints (x, y shorts).
	 */

	int pos = cursor[0];

	// The record fields are read in a fixed order and pos advances past each one. A change to
	// the layout must keep this order and write the end back into cursor[0].
	short x = Game.readUnsignedShort(data, pos);
	// Positions are read before the sprite exists but applied only after setType, because
	// setPosition writes into the sprite.
	pos += 2;
	short y = Game.readUnsignedShort(data, pos);
	pos += 2;

	sprite = new Sprite(Game.readUnsignedByte(data, pos++));

	/* identification */
	kind = Game.readUnsignedByte(data, pos++);
	variant = Game.readUnsignedByte(data, pos++);
	typeIndex = Game.readUnsignedByte(data, pos++);
	// From level index 6 on, type 3 is replaced by 16, and image 17 below is replaced by 31,
	// before the sprite is configured.
	if (Game.levelIndex >= 6) {
	    if (typeIndex == 3) {
		typeIndex = 16;
	    }
	}
	sprite.setType(typeIndex);

	/* spawn position */
	setPosition(x, y);

	short imageId = Game.readUnsignedByte(data, pos++);
	if (Game.levelIndex >= 6) {
	    if (imageId == 17) {
		imageId = 31;
	    }
	}

	/* sprite set */
	sprite.id = imageId;
	/* load sprite if not already loaded */
	Game.loadImage(imageId);
	/* looping and layer */
	sprite.looping = true;
	sprite.layer = 1;

	/* unit variant specific stats */
	if (kind == 2 && variant == 2) {
	    // Only kind 2 variant 2 records carry this byte; for any other record it is not present,
	    // so the reads that follow stay aligned.
	    attackDelay = Game.readUnsignedByte(data, pos++);
	    /* stored delay plus a random extra */
	    attackDelay += Math.abs(Game.random.nextInt()) % 20;
	    // The state is written directly, so the animation and timer setup that setState does for
	    // state 6 is not run here.
	    state = 6;
	}

	/* animation set */
	flags = (byte) Game.readUnsignedByte(data, pos++);
	/* movement */
	waypointCount = (byte) Game.readUnsignedByte(data, pos++);
	if (waypointCount > 0) {
	    /* pre-set route */
	    waypointX = new short[waypointCount];
	    waypointY = new short[waypointCount];
	    for (int i = 0; i < waypointCount; i++) {
		waypointX[i] = Game.readUnsignedShort(data, pos);
		pos += 2;
		waypointY[i] = Game.readUnsignedShort(data, pos);
		pos += 2;
	    }
	}
	// The animation index given in the record becomes the base that setState adds facing and state
	// offsets to for kind 2 units.
	baseFrame = sprite.animation;

	/* type specific settings */
	switch (kind) {
	case 0:
	    if (variant == 3) {
		sprite.layer = 2;
	    }
	    break;
	case 2:
	    switch (variant) {
	    case 3:
		sprite.layer = 0;
		sprite.hidden = true;
		break;
	    default:
		// A route starts the unit in state 4 with timer 0, so on its first AI frame the timer goes
		// negative and it heads for waypoint 1.
		if (waypointCount > 0) {
		    state = 4;
		}
		// One targeting row per squad member, each starting as "no target" with the out-of-range
		// distance.
		targetInfo = new int[Game.squadSize][INFO_SIZE];
		bestTarget = 0;
		for (int i = 0; i < Game.squadSize; i++) {
		    targetInfo[i][INFO_DIR] = -1;
		    targetInfo[i][INFO_DIST] = 174 * 174;
		    // Relies on Battle.objects[Game.selectedIndex] already being filled, since
		    // evaluateTarget reads its sprite.
		    evaluateTarget(Game.selectedIndex);
		}
		break;
	    }
	    break;
	default:
	    break;
	}

	// Hands the read position back so the caller can parse the next record from the same array.
	cursor[0] = pos;
	this.slot = slot;
    }

    /**
     * Clears the Game.images entry for this sprite's id when freeImage is set, reading the id
     * before the sprite is dropped. Most methods dereference sprite, so a released unit must not
     * be updated or drawn again.
     */
    public final void release(boolean freeImage) {
	if (freeImage) {
	    Game.images[sprite.id] = null;
	}
	waypointX = null;
	waypointY = null;
	sprite = null;
    }

    /**
     * Battle.traceLine returns the point where a line from this unit toward (x, y) ends. The
     * target counts as reachable only when that end point equals the target exactly.
     */
    private boolean canReach(int x, int y, byte mode) {
	int end[];
	if ((end = Battle.traceLine(sprite.x, sprite.y, x, y, mode))[0] == x
	    && end[1] == y) {
	    return true;
	}
	return false;
    }

    /**
     * Fills one targetInfo row and may make it bestTarget. The target must lie within a 174 px
     * box, be ahead of the current facing or on layer 2, be within 132 px (211 px while the unit
     * is in state 2, 3 or 9), be no farther than the current best (ties go to the newer one), and
     * be reachable by a traced line unless it is on layer 2. Example: dx 100, dy -50 gives 12500,
     * which is within 132*132 = 17424.
     */
    private void evaluateTarget(int target) {
	// analyses a target, if possible and view range is met
	targetInfo[target][INFO_DX] = Battle.objects[target].sprite.x - sprite.x;
	targetInfo[target][INFO_DY] = Battle.objects[target].sprite.y - sprite.y;
	// don't even waste time with this if the target is off the viewing radius
	if (Math.abs(targetInfo[target][INFO_DX]) < 174
	    && Math.abs(targetInfo[target][INFO_DY]) < 174) {
	    // check if a direction can be assigned
	    if (isInDirection(direction, targetInfo[target][INFO_DX], targetInfo[target][INFO_DY])
		|| Battle.objects[target].sprite.layer == 2) {
		// Squared distance; no square root is taken anywhere in the targeting.
		targetInfo[target][INFO_DIST] = targetInfo[target][INFO_DX] * targetInfo[target][INFO_DX] + targetInfo[target][INFO_DY] * targetInfo[target][INFO_DY];
		int limit = 132 * 132;
		if (state == 3 || state == 9 || state == 2) {
		    // extended range while aiming or attacking
		    limit = 211 * 211;
		}
		if (targetInfo[target][INFO_DIST] <= limit) {
		    // keep the closest one
		    if (targetInfo[target][INFO_DIST] <= targetInfo[bestTarget][INFO_DIST]) {
			// The previous best loses its direction before the new one gets it, so at most one row
			// holds a direction at a time. When target already is bestTarget, its row is cleared
			// and then set again.
			if (Battle.objects[target].sprite.layer == 2
			    || canReach(Battle.objects[target].sprite.x, Battle.objects[target].sprite.y, (byte) 1)) {
			    targetInfo[bestTarget][INFO_DIR] = -1;
			    targetInfo[target][INFO_DIR] = directionOf(targetInfo[target][INFO_DX], targetInfo[target][INFO_DY]);
			    bestTarget = target;
			    return;
			}
		    }
		}
	    }
	}
	// unsuitable target
	targetInfo[target][INFO_DIST] = 174 * 174;
	// A rejected target that was bestTarget now has direction -1, which the AI reads as having no
	// target.
	targetInfo[target][INFO_DIR] = -1;
    }

    public final void setPosition(int px, int py) {
	sprite.x = px;
	sprite.y = py;
    }

    /**
     * Draws the selection ellipse, the sprite, then the overlays: shot lines, the spinner, the
     * climb bar, and either a health bar or the cursor pulse.
     */
    public final void draw(Graphics g) {
	// draw special effects
	if (kind == 0
	    && variant != 3
	    && slot == Game.selectedIndex
	    && climbTimer < 0) {
	    // Green ellipse under the selected squad member, hidden while a climb is counting down.
	    g.setColor(0x40b010);
	    g.fillArc(sprite.x - Game.scrollX - 13, sprite.y - Game.scrollY - 7, 28, 14, 0, 360);
	}
	// && binds tighter than ||, so kind 7 units are drawn on animations 9 and 10, or when no climb
	// is counting down and the camera is not locked.
	if (kind != 7 || sprite.animation == 10 || sprite.animation == 9 || climbTimer <= 0 && !Game.cameraLocked) {
	    sprite.draw(g, 0);
	}
	if (kind == 0) {
	    if (variant == 3) {
		// The kind 0 variant 3 unit draws a shot from the selected member to the cursor unless
		// that member's sprite is frozen.
		if (!Battle.objects[Game.selectedIndex].sprite.frozen) {
		    drawShot(g, Game.selectedIndex, -1);
		}
		drawSpinner(g);
	    } else if ((variant == 1 && secondaryFired) || (variant == 0 && primaryFired)) {
		drawShot(g, slot, -1);
	    } else if (variant == 2 && climbTimer > 0 && climbTimer < 32) {
		drawClimbBar(g);
	    }
	} else if (kind == 2 && state == 2 && variant != 1) {
	    // A kind 2 unit other than variant 1 draws its shot toward bestTarget while in state 2.
	    drawShot(g, slot, Battle.objects[slot].bestTarget);
	}
	// The health bar needs both showHealth and a visible frame; otherwise a kind 7 unit on
	// animation 5 draws the cursor pulse instead.
	if (showHealth && inView) {
	    drawHealthBar(g);
	} else if (kind == 7 && sprite.animation == 5) {
	    drawPulse(g);
	}
    }

    /**
     * Draws an ellipse centred on the cursor, red while a grenade is counting down and green
     * otherwise, and resizes it each call.
     */
    private static void drawPulse(Graphics g) {
	if (grenadeTimer > 0) {
	    g.setColor(0xa0100a);
	} else {
	    g.setColor(0x40b010);
	}
	pulseW += pulseDeltaW;
	pulseH += pulseDeltaH;
	// The deltas flip once the width leaves 100..199, so the width reaches 88 before it turns
	// around.
	if (pulseW < 100 || pulseW >= 200) {
	    pulseDeltaW = -pulseDeltaW;
	    pulseDeltaH = -pulseDeltaH;
	}
	g.drawArc(Game.cursor.sprite.x - Game.scrollX - (pulseW >> 1),
		  Game.cursor.sprite.y - Game.scrollY - (pulseH >> 1), pulseW, pulseH, 0, 360);
    }

    /**
     * Projects (dx, dy) onto the sign pattern of the facing's offsets and accepts only a positive
     * result. For offsets of signs (+, -), dx 5 and dy 3 give 5 - 3 = 2, which is ahead. A point
     * exactly at the side gives 0 and is rejected.
     */
    private static boolean isInDirection(byte direction, int dx, int dy) {
	// returns a boolean indicating whether a point is ahead of a unit
	int ahead = 0;
	if (Game.dirOffsets8[direction][0] < 0) {
	    ahead = 0 - dx;
	} else if (Game.dirOffsets8[direction][0] > 0) {
	    ahead = 0 + dx;
	}

	if (Game.dirOffsets8[direction][1] < 0) {
	    ahead = ahead - dy;
	} else if (Game.dirOffsets8[direction][1] > 0) {
	    ahead = ahead + dy;
	}

	if (ahead > 0) {
	    return true;
	}
	return false;
    }

    /**
     * rangeSq is a squared radius. A negative mode skips the facing test.
     */
    private byte findTargetDirection(int rangeSq, byte mode) {
	// returns the direction of the player if within the squared distance, -1 otherwise
	if (Battle.objects[Game.selectedIndex] == null) {
	    return -1;
	}
	// Offsets run from this unit's frame centre to the selected member's sprite origin.
	int dx = Battle.objects[Game.selectedIndex].sprite.x - getCenter(true);
	int dy = Battle.objects[Game.selectedIndex].sprite.y - getCenter(false);
	// break without calculation
	if (dx > 240 || dy > 320) {
	    // This early exit catches only large positive offsets; large negative ones are rejected by
	    // the distance test below.
	    return -1;
	}

	// Example: with rangeSq 180*180 = 32400, an offset of (150, 100) gives 32500 and is rejected.
	if (dx * dx + dy * dy > rangeSq) {
	    return -1;
	}

	byte dir = directionOf(dx, dy);
	if (mode >= 0) {
	    // cares about direction
	    if (!isInDirection(dir, dx, dy)) {
		dir = -1;
	    }
	}
	return dir;
    }

    /**
     * Returns the centre of the current frame box: the origin minus the unsigned frame offset plus
     * half the size. With x 100, offset 12 and width 24 the result is 100 - 12 + 12 = 100.
     */
    public final int getCenter(boolean xFlag) {
	if (xFlag) {
	    return sprite.x
		- (Sprite.frameOffsetX[typeIndex][Sprite.frameSeq[typeIndex][sprite.animation][sprite.step]] & 0xff)
		+ (Sprite.widthTable[typeIndex][Sprite.frameSeq[typeIndex][sprite.animation][sprite.step]] >> 1);
	}
	return sprite.y - (Sprite.frameOffsetY[typeIndex][Sprite.frameSeq[typeIndex][sprite.animation][sprite.step]] & 0xff)
	    + (Sprite.heightTable[typeIndex][Sprite.frameSeq[typeIndex][sprite.animation][sprite.step]] >> 1);
    }

    /**
     * Compares the current frame box in screen coordinates with a 240x278 area and stores the
     * result in inView, which update and draw read later in the frame.
     */
    private boolean checkInView() {
	int x = (sprite.x
	    - (Sprite.frameOffsetX[typeIndex][Sprite.frameSeq[typeIndex][sprite.animation][sprite.step]] & 0xff)
	    - Game.scrollX);
	// outside left/right
	if (x + (Sprite.widthTable[typeIndex][Sprite.frameSeq[typeIndex][sprite.animation][sprite.step]]) < 0
	    || x > 240) {
	    // A box wholly left of 0 or starting right of 240 is out; a partly visible box counts as
	    // in view.
	    inView = false;
	    return false;
	}
	int y = (sprite.y
	    - (Sprite.frameOffsetY[typeIndex][Sprite.frameSeq[typeIndex][sprite.animation][sprite.step]] & 0xff)
	    - Game.scrollY);
	// outside up/down
	if (y + (Sprite.heightTable[typeIndex][Sprite.frameSeq[typeIndex][sprite.animation][sprite.step]]) < 0
	    || y > 278) {
	    // The vertical limit is 278 because the HUD panels start at y 278.
	    inView = false;
	    return false;
	}
	inView = true;
	return true;
    }

    /**
     * Maps a state and the facing to an animation per kind and records the new state last, so each
     * branch can still compare it with the old one.
     */
    public final void setState(byte state) {
	int shift = 0, frame = 0;
	switch (kind) {
	case 0:
	    switch (variant) {
	    case 1:
		shift = 24;
		break;
	    case 2:
		shift = 48;
		break;
	    case 3:
		if (this.state == state) {
		    return;
		}
		break;
	    default:
		break;
	    }
	    // Re-entering the same state keeps the current step, so repeated setState(1) calls while
	    // walking do not restart the cycle.
	    if (this.state != state) {
		if (state == 1) {
		    moving = true;
		} else {
		    moving = false;
		}
	    } else {
		frame = sprite.step;
	    }
	    if (variant != 3) {
		// Kind 0 animation index is variant shift + state * 8 + direction; variant 1 walking
		// toward direction 3 gives 24 + 8 + 3 = 35.
		sprite.setAnimation(shift + (state << 3) + direction, frame);
	    }
	    if (state == 2) {
		sprite.looping = false;
	    }
	    if (state == 1) {
		sprite.looping = true;
	    }
	    break;
	case 1:
	    // Kind 1 units encode facing differently. Attack uses animation direction + 1 (plus 9 when
	    // variant 0 is already on the second set above 8), while states 0, 3 and 9 show animation
	    // 0 or 9 with the step set to the facing. This is why updateStationary compares
	    // sprite.step with direction.
	    if (state == 2) {
		shift = direction >= 0 ? direction + 1 : 0;
		if (variant == 0) {
		    if (sprite.animation > 8) {
			shift += 9;
		    }
		}
		sprite.looping = false;
		sprite.frozen = false;
		timer = 1;
	    } else if (state == 3) {
		if (variant == 0) {
		    if (sprite.animation > 8) {
			shift = 9;
		    } else {
			shift = 0;
		    }
		}
		frame = direction >= 0 ? direction : 0;
		timer = 10;
	    } else if (state == 0) {
		if (variant == 0) {
		    if (sprite.animation > 8) {
			shift = 9;
		    } else {
			shift = 0;
		    }
		}
		frame = direction >= 0 ? direction : 0;
		sprite.looping = true;
		sprite.frozen = false;
		timer = 1;
	    } else if (state == 9) {
		if (variant == 0) {
		    if (sprite.animation > 8) {
			shift = 9;
		    } else {
			shift = 0;
		    }
		}
		frame = direction >= 0 ? direction : 0;
		sprite.looping = false;
		sprite.frozen = true;
		timer = 24;
	    }
	    sprite.setAnimation(shift, frame);
	    break;
	case 2:
	    // The local copy shadows the field and treats a negative facing as 0, so the offsets below
	    // never change the stored direction.
	    int direction = this.direction >= 0 ? this.direction : 0;
	    sprite.looping = false;
	    sprite.frozen = false;
	    // States 9, 0 and 3 freeze on the facing frame. The wind-up in state 3 lasts 25 frames
	    // when baseFrame is 64 and 15 otherwise.
	    if (state == 9 || state == 0 || state == 3) {
		sprite.frozen = true;
		timer = 30;
		if (state == 3) {
		    timer = (short) (baseFrame == 64 ? 25 : 15);
		}
		moving = false;
	    } else if (state == 2) {
		// Attack offset: +8 when baseFrame is 64, otherwise +16. With baseFrame 40 and direction 5
		// this gives animation 40 + 5 + 16 = 61.
		if (baseFrame == 64) {
		    direction += 8;
		} else {
		    direction += 16;
		}
		timer = 1;
		moving = false;
	    } else if (state == 4) {
		sprite.frozen = true;
		timer = 100;
		moving = false;
	    } else if (state == 1) {
		direction += 8;
		sprite.looping = true;
		timer = 1;
		moving = true;
	    } else if (state == 7 || state == 8) {
		// Entering state 7 or 8 refills the stunTimer budget from attackDelay; state 6 below also
		// restarts the timer with it.
		stunTimer = attackDelay;
		direction += 32;
		if (state == 7) {
		    sprite.frozen = true;
		} else {
		    timer = 1;
		}
	    } else if (state == 6) {
		direction += 24;
		sprite.frozen = true;
		timer = attackDelay;
		stunTimer = attackDelay;
	    }
	    sprite.setAnimation(baseFrame + direction, 0);
	    break;
	default:
	    break;
	}
	this.state = state;
    }

    /**
     * Per-frame logic for kind 1 units: idle until the selected member is within 180 px, then turn
     * to face it (state 9), wind up (3), attack (2) and return to watching.
     */
    private void updateStationary() {
	// The timer is decremented before any early return, so it keeps running out of view too.
	timer -= 1;
	// out of view: fall back to idle
	if (!inView || Battle.objects[Game.selectedIndex] == null) {
	    // Out of view, or with no selected member, the unit drops to idle once and then stays
	    // there.
	    if (state == 0) {
		return;
	    }
	    setState((byte) 0);
	    return;
	}
	// findTargetDirection is called with mode -1, so the facing test is skipped and any member
	// within range is seen.
	byte dir;
	// face the player when within range
	if ((dir = findTargetDirection(180 * 180, (byte) -1)) >= 0) {
	    direction = dir;
	}
	switch (state) {
	// The unit leaves idle only once its shown step matches the direction it was just turned to
	// face.
	case 0:
	    if (dir >= 0) {
		/* get ready */
		if (sprite.step == direction) {
		    setState((byte) 9);
		    return;
		}
	    } else {
		timer = 1;
		return;
	    }
	    break;
	case 2:
	    // Damage lands when the attack animation finishes: 15 from variant 1 and 25 from the
	    // others, plus a hit flash on the victim.
	    if (sprite.isAnimDone()) {
		if (variant == 1) {
		    Battle.objects[Game.selectedIndex].health -= 15;
		} else {
		    Battle.objects[Game.selectedIndex].health -= 25;
		}
		Game.redrawHud = true;
		Battle.objects[Game.selectedIndex].stunTimer = stunDuration;
		setState((byte) 9);
		return;
	    }
	    break;
	case 3:
	    // Losing the member drops to state 9, but an expired timer in the same frame still moves
	    // on to state 2.
	    if (dir >= 0) {
		sprite.step = direction;
	    } else {
		setState((byte) 9);
	    }
	    if (timer < 0) {
		setState((byte) 2);
	    }
	    break;
	case 9:
	    // Each frame that sees the member resets the 24-frame watch timer; the unit winds up only
	    // after its step already matched the facing.
	    if (dir >= 0) {
		if (dir == sprite.step) {
		    setState((byte) 3);
		} else {
		    sprite.step = direction;
		}
		timer = 24;
		return;
	    } else if (timer < 0) {
		setState((byte) 0);
		return;
	    }
	    break;
	default:
	    break;
	}
    }

    /**
     * Per-frame movement for squad members in variants 0..2. Variant shifts match those in
     * setState, so the animation index can be compared with the facing.
     */
    private void updateSquadMember() {
	int shift = 0;

	switch (variant) {
	case 1:
	    shift = 24;
	    break;
	case 2:
	    shift = 48;
	    break;
	default:
	    break;
	}

	switch (state) {
	case 0:
	    // The idle frame is refreshed to the current facing, but not while a climb is queued, and
	    // animations 68 and above must finish first.
	    if (sprite.animation - shift != direction && !climbQueued
		&& (sprite.animation < 68 || sprite.animation >= 68 && sprite.isAnimDone())) {
		sprite.setAnimation(direction + shift, 0);
	    }
	    break;
	case 1:
	    // After setTarget changes the facing, the walk animation is re-selected through setState.
	    if (sprite.animation - shift - 8 != direction) {
		setState((byte) 1);
	    }

	    // Within 4 px on both axes counts as reaching the waypoint. After the last waypoint the
	    // member goes idle; otherwise it heads for the next one.
	    int distY = Math.abs(sprite.y - targetY);
	    int distX = Math.abs(sprite.x - targetX);
	    if (distY < 4 && distX < 4) {
		waypointIndex++;
		if (waypointIndex >= waypointCount) {
		    setState((byte) 0);
		} else {
		    setTarget(waypointX[waypointIndex], waypointY[waypointIndex]);
		}
	    } else {
		stepToward((byte) 4);
	    }
	    break;
	case 2:
	    // Idle resumes once a one-shot attack animation has ended.
	    if (sprite.isAnimDone()) {
		setState((byte) 0);
	    }
	    break;
	default:
	    break;
	}
    }

    /**
     * Turns toward the point in Game.lastAction[2..3]. When no target is held, the unit adopts the
     * slot in Game.lastAction[0] and re-checks it, but it enters state 9 either way.
     */
    private void aimAtTarget() {
	direction = directionOf(Game.lastAction[2] - sprite.x, Game.lastAction[3] - sprite.y);
	if (targetInfo[bestTarget][INFO_DIR] < 0) {
	    /* no current target: take the one pointed at */
	    bestTarget = Game.lastAction[0];
	    targetInfo[bestTarget][INFO_DIR] = direction;
	    evaluateTarget(bestTarget);
	}
	setState((byte) 9);
    }

    /**
     * Drives kind 2 units. Variant 3 acts only as a proximity trigger. For the others, the best
     * target is refreshed each frame, and only between units where one side is moving.
     */
    private void updateAI() {
	int roll;

	// Variant 3 only checks for contact: any live squad member within a 20 px box sets off a blast
	// here.
	if (variant == 3) {
	    for (int i = 0; i < Game.squadSize; i++) {
		if (Battle.objects[i] != null) {
		    if (Math.abs(sprite.x - Battle.objects[i].sprite.x) < 21
			&& Math.abs(sprite.y - Battle.objects[i].sprite.y) < 21) {
			triggerBlast(slot, (byte) 0);
		    }
		}
	    }
	    return;
	}

	// Empty squad slots lose their direction, and bestTarget moves off an empty slot to the first
	// live one found.
	for (int i = 0; i < Game.squadSize; i++) {
	    if (Battle.objects[i] == null) {
		targetInfo[i][INFO_DIR] = -1;
	    } else {
		if (Battle.objects[bestTarget] == null) {
		    bestTarget = i;
		}
		// Rows are refreshed only when this unit or that member is moving, so two standing units
		// keep their last result.
		if (moving || Battle.objects[i].moving) {
		    evaluateTarget(i);
		}
	    }
	}
	// With no live target nothing else runs, and the timers stay unchanged.
	if ((Battle.objects[bestTarget] == null)) {
	    return;
	}

	timer -= 1;
	if (variant == 2) {
	    stunTimer -= 1;
	}
	switch (state) {
	case 0:
	    // In idle, a spent budget (variant 2) comes first, then a target the player pointed at,
	    // then any seen target.
	    if (variant == 2 && stunTimer < 0) {
		setState((byte) 8);
		return;
	    } else if (Game.lastAction[0] >= 0) {
		aimAtTarget();
		return;
	    } else if (targetInfo[bestTarget][INFO_DIR] >= 0) {
		direction = (byte) targetInfo[bestTarget][INFO_DIR];
		setState((byte) 9);
		return;
	    } else {
		/* resting mode - randomly change direction */
		roll = 100 - (Math.abs(Game.random.nextInt()) % 100);
		// roll covers 1..100, so there is a 1-in-100 chance per frame of turning one step
		// clockwise, with & 7 wrapping 7 back to 0.
		if (roll == 50) {
		    direction++;
		    direction = (byte) (direction & 7);
		    setState((byte) 0);
		    moving = true;
		}
	    }
	    // The timer is set to 5 again on each idle frame, so idle itself never times out.
	    timer = 5;
	    return;
	case 1:
	    // Walks 2 px per frame and breaks off as soon as a target or an indicated target appears.
	    stepToward((byte) 2);
	    if (targetInfo[bestTarget][INFO_DIR] >= 0) {
		direction = (byte) targetInfo[bestTarget][INFO_DIR];
		setState((byte) 9);
		return;
	    } else if (Game.lastAction[0] >= 0) {
		aimAtTarget();
		return;
	    }
	    break;
	case 2:
	    /* shot sound while attacking */
	    Game.queueSound(5, false);
	    // Damage comes from damageByVariant: 8 for variant 0, 30 for variant 1 and 12 for variant
	    // 2. Variant 1 with more than one squad member also splashes members within 60 px of the
	    // target and sets off a blast there.
	    if (sprite.isAnimDone()) {
		/* hurt the indicated target */
		if (Battle.objects[bestTarget] != null) {
		    if (variant == 1) {
			// With one unit the hit spawns an effect. Otherwise units within 60 px of the target
			// take splash damage. hitByUnit keeps the blast check in update from hitting them a
			// second time in the same blast.
			if (Game.squadSize == 1) {
			    Battle.objects[bestTarget].spawnEffect((byte) 10, (byte) 8, (byte) 0);
			} else {
			    for (int i = 0; i < 3; i++) {
				if (i == Battle.objects[slot].bestTarget) {
				    Unit.hitByUnit[i] = true;
				} else if (Battle.objects[i] != null) {
				    int x = Battle.objects[Battle.objects[slot].bestTarget].sprite.x
					- Battle.objects[i].sprite.x;
				    int y = Battle.objects[Battle.objects[slot].bestTarget].sprite.y
					- Battle.objects[i].sprite.y;
				    if (x * x + y * y < 60 * 60) {
					Unit.hitByUnit[i] = true;
					Battle.objects[i].health -= damageByVariant[variant];
					Game.dirtyFlags[i] = true;
					Battle.objects[i].stunTimer = stunDuration;
				    }
				}
			    }
			    triggerBlast(Battle.objects[slot].bestTarget, (byte) 0);
			}
		    }
		    // The direct hit on bestTarget is applied for every variant, including variant 1 after
		    // its splash.
		    Battle.objects[bestTarget].health -= damageByVariant[variant];
		    Game.dirtyFlags[bestTarget] = true;
		    Game.redrawHud = true;
		    Battle.objects[bestTarget].stunTimer = stunDuration;
		}
		// After each shot the unit winds up again; variant 2 with a spent budget leaves for state
		// 8 instead.
		setState((byte) 3);
		if (variant == 2 && stunTimer < 0) {
		    setState((byte) 8);
		    return;
		}
	    }
	    break;
	case 3:
	    /* still aiming */
	    if (targetInfo[bestTarget][INFO_DIR] >= 0 && !dying) {
		// The shown animation follows the target's direction, and the attack starts once the
		// wind-up timer expires.
		if (targetInfo[bestTarget][INFO_DIR] != direction) {
		    direction = (byte) targetInfo[bestTarget][INFO_DIR];
		    sprite.setAnimation(direction + baseFrame, 0);
		}
		if (timer < 0) {
		    setState((byte) 2);
		    return;
		}
	    } else {
		setState((byte) 9);
		return;
	    }
	    break;
	case 4:
	    // Waiting at a waypoint; when the timer runs out the next index (wrapping to 0) becomes
	    // the target, and setTarget switches to walking.
	    if (timer < 0) {
		waypointIndex++;
		if (waypointIndex >= waypointCount) {
		    waypointIndex = 0;
		}
		setTarget(waypointX[waypointIndex], waypointY[waypointIndex]);
	    }
	    if (Game.lastAction[0] >= 0) {
		aimAtTarget();
		return;
	    } else if (targetInfo[bestTarget][INFO_DIR] >= 0) {
		direction = (byte) targetInfo[bestTarget][INFO_DIR];
		setState((byte) 9);
		return;
	    }
	    break;
	case 6:
	    // State 6 holds until its timer expires, and does not leave while the cursor points at
	    // this unit.
	    if (timer < 0 && slot != Game.cursor.targetSlot) {
		setState((byte) 7);
		return;
	    }
	    break;
	case 7:
	    if (timer < 0) {
		setState((byte) 0);
		return;
	    }
	    break;
	case 8:
	    // The state 8 animation plays once and then the unit settles into state 6.
	    if (sprite.isAnimDone()) {
		setState((byte) 6);
	    }
	    break;
	case 9:
	    // Variant 2 with a spent budget gives up when no straight line reaches the target.
	    if (variant == 2 && stunTimer < 0) {
		if (!canReach(Battle.objects[bestTarget].sprite.x, Battle.objects[bestTarget].sprite.y, (byte) 2)) {
		    setState((byte) 8);
		    return;
		}
	    }
	    if (targetInfo[bestTarget][INFO_DIR] >= 0) {
		// The attack starts only when already facing the target and within 24994 squared pixels,
		// about 158 px.
		if (targetInfo[bestTarget][INFO_DIR] == direction && targetInfo[bestTarget][INFO_DIST] <= 24994) {
		    setState((byte) 3);
		} else {
		    direction = (byte) targetInfo[bestTarget][INFO_DIR];
		    sprite.setAnimation(direction + baseFrame, 0);
		}
		timer = 30;
		return;
	    } else if (timer < 0) {
		// Once sight has been lost for 30 frames, a unit with a route walks back toward its
		// current waypoint, variant 2 goes to state 8 and any other unit idles.
		if (waypointCount > 0) {
		    direction = directionOf(waypointX[waypointIndex] - sprite.x,
					    waypointY[waypointIndex] - sprite.y);
		    setState((byte) 1);
		    stepToward((byte) 2);
		    return;
		} else if (variant == 2) {
		    setState((byte) 8);
		    return;
		}
		setState((byte) 0);
		return;
	    }
	    break;
	default:
	    break;
	}
    }

    /**
     * Squared distance from the grenade point to the unit's frame centre, with a 100 px radius;
     * the callers first apply a cheaper box test on the sprite origin.
     */
    private static boolean isInGrenadeBlast(int slot) {
	int x = Unit.grenadeX - Battle.objects[slot].getCenter(true);
	int y = Unit.grenadeY - Battle.objects[slot].getCenter(false);
	if (x * x + y * y > 100 * 100) {
	    return false;
	}
	return true;
    }

    /**
     * Same test for a blast slot, with a 60 px radius.
     */
    private static boolean isInBlast(int unitSlot, int blast) {
	int x = Unit.blastX[blast] - Battle.objects[unitSlot].getCenter(true);
	int y = Unit.blastY[blast] - Battle.objects[unitSlot].getCenter(false);
	if (x * x + y * y > 60 * 60) {
	    return false;
	}
	return true;
    }

    /**
     * Per-frame update. The logic for the kind runs first and the sprite advances last, so state
     * changes made here show in this frame's animation.
     */
    public final void update() {
	// Refreshes inView before the kind logic and the draw code read it.
	checkInView();
	switch (kind) {
	case 0:
	    // Squad timers stop at 0. A hit flash that is still running asks for a bar redraw each
	    // frame, except on the variant 3 unit.
	    if (timer > 0) {
		timer -= 1;
	    }
	    if (stunTimer > 0) {
		stunTimer -= 1;
		if (variant != 3) {
		    Game.redrawBar = true;
		}
	    }
	    if (variant == 3) {
		// Held keys move the cursor 7 px per frame. Right takes priority over left, while up and
		// down are tested separately.
		if ((Game.heldKeys & 0x2010) != 0) {
		    Game.moveCursor(7, 0);
		} else if ((Game.heldKeys & 0x808) != 0) {
		    Game.moveCursor(-7, 0);
		}
		if ((Game.heldKeys & 0x202) != 0) {
		    Game.moveCursor(0, -7);
		}
		if ((Game.heldKeys & 0x8004) != 0) {
		    Game.moveCursor(0, 7);
		}
		timer = 20;
		sprite.frozen = false;
		sprite.looping = false;

		// Claims ambient slot 0 with animation 4 whenever it is free.
		Game.cursor.spawnEffect((byte) 0, (byte) 1, (byte) 4);

		// At the end of its animation the sprite rewinds to step 0 and freezes.
		if (sprite.isAnimDone()) {
		    sprite.step = 0;
		    sprite.frozen = true;
		    sprite.looping = true;
		}
		// When not walking, the unit picks the next waypoint (wrapping) and sets it as the target.
		// On the first spawn only, the cursor is placed at screen offset (180, 198), with y
		// shifted by Battle.maxScrollY.
		if (state != 1) {
		    waypointIndex++;
		    if (waypointIndex >= waypointCount) {
			waypointIndex = 0;
		    }

		    if (Unit.firstSpawn) {
			Game.cursor.targetX = 180;
			Game.cursor.targetY = 198;
			Game.cursor.sprite.x = Game.cursor.targetX;
			Game.cursor.sprite.y = Game.cursor.targetY + Battle.maxScrollY;
			Unit.firstSpawn = false;
		    }

		    setTarget(waypointX[waypointIndex], waypointY[waypointIndex]);
		    Game.aimAtCursor();
		} else {
		    // While walking, the unit moves 3 px and pins the cursor sprite to the scroll position
		    // plus its screen offset.
		    stepToward((byte) 3);
		    Game.constrainCursor(false, 0, 0);
		    Game.cursor.sprite.x = (Game.scrollX + Game.cursor.targetX);
		    Game.cursor.sprite.y = (Game.scrollY + Game.cursor.targetY);
		}
		// A claimed effect follows the unit.
		if (effectSlot >= 0) {
		    Game.ambientUnits[effectSlot].setPosition(sprite.x, sprite.y);
		}
		/* life control */
		if (health <= 0) {
		    die(false);
		    Game.cursor.sprite.hidden = true;
		}
	    } else {
		// Other squad members: the cooldown counts down, and the grenade, climb and heal logic
		// runs only for variant 2.
		if (attackCooldown > 0) {
		    attackCooldown -= 1;
		}
		if (variant == 2) {
		    if (grenadeTimer > -10) {
			grenadeTimer -= 1;
			// grenadeTimer counts down from the moment it is armed. Effect 29 is placed at one tick
			// and the three effects in slots 10..17 at another, with delays staggered full, half
			// and none. At 0 grenadeBlastTimer becomes 2. The value -10 means idle.
			if (grenadeTimer == Sprite.stepDurations[13][0].length) {
			    Game.ambientUnits[29].attackDelay = slot;
			    Game.ambientUnits[29].setPosition(Unit.grenadeX, Unit.grenadeY);
			}
			if (grenadeTimer == Sprite.stepDurations[12][0][0]) {
			    for (int i = 0; i < 3; i++) {
				int k = 10;
				// Finds the first free slot among 10..17, where a negative attackDelay means free;
				// if none is free, that piece of the blast is skipped.
				while (k < 18 && Game.ambientUnits[k].attackDelay >= 0) {
				    k++;
				}
				if (k < 18) {
				    Game.ambientUnits[k].attackDelay = slot;
				    // The three pieces sit at (-50, -25), (-25, +50) and (+25, -25) from the
				    // grenade point.
				    if (i == 0) {
					Game.ambientUnits[k].setPosition(Unit.grenadeX - 50, Unit.grenadeY - 25);
					Game.ambientUnits[k].sprite.delay = Sprite.stepDurations[12][0][0];
				    } else if (i == 1) {
					Game.ambientUnits[k].setPosition(Unit.grenadeX - 25, Unit.grenadeY + 50);
					Game.ambientUnits[k].sprite.delay = Sprite.stepDurations[12][0][0] >> 1;
				    } else {
					Game.ambientUnits[k].setPosition(Unit.grenadeX + 25, Unit.grenadeY - 25);
				    }
				}
			    }
			}
			// After arming the blast the timer jumps to -1 and keeps falling for nine more frames
			// until it rests at -10.
			if (grenadeTimer == 0) {
			    Unit.grenadeBlastTimer = 2;
			    grenadeTimer = -1;
			}
		    }
		    // A timer at 1 reaches 0 and is turned into climbDone in the same frame.
		    if (climbTimer > 0) {
			climbTimer -= 1;
		    }
		    if (climbTimer == 0) {
			climbTimer = -1;
			Unit.climbDone = true;
		    }
		    // Healing uses Battle.objects[2].bestTarget as the target. A medkit is spent whenever
		    // that index is in range, even if the slot is empty; health rises by 200, capped at
		    // maxHealth.
		    if (Unit.healReady) {
			byte i = (byte) Battle.objects[2].bestTarget;
			if (i >= 0 && i < Battle.objects.length) {
			    Unit.medkitCount -= 1;
			    Game.redrawHud = true;
			    if (Battle.objects[i] != null) {
				Battle.objects[i].health += 200;
				if (Battle.objects[i].health > Battle.objects[i].maxHealth) {
				    Battle.objects[i].health = Battle.objects[i].maxHealth;
				}
				Game.dirtyFlags[i] = true;
			    }
			    Battle.objects[Game.selectedIndex].timer = 60;
			    Unit.healReady = false;
			}
		    }
		}
		// Movement runs after the variant 2 extras for every squad member other than the
		// cursor-driven variant 3 unit.
		updateSquadMember();
		for (int i = 0; i < 9; i++) {
		    if (Unit.blastTimers[i] == 1) {
			if (Math.abs(Unit.blastX[i] - sprite.x) < 60
			    && Math.abs(Unit.blastY[i] - sprite.y) < 60) {
			    if (isInBlast(slot, i)) {
				// A member already hurt by a variant 1 splash skips this blast once, and the mark
				// is cleared.
				if (Unit.hitByUnit[slot]) {
				    Unit.hitByUnit[slot] = false;
				} else {
				    health -= 200;
				    Game.dirtyFlags[variant] = true;
				    stunTimer = stunDuration;
				}
			    }
			}
		    }
		}
		// A grenade blast costs 128 health to members within 100 px of its point.
		if (Unit.grenadeBlastTimer == 1) {
		    if (Math.abs(Unit.grenadeX - sprite.x) < 100
			&& Math.abs(Unit.grenadeY - sprite.y) < 100) {
			if (isInGrenadeBlast(slot)) {
			    health -= 128;
			    Game.dirtyFlags[variant] = true;
			    stunTimer = stunDuration;
			}
		    }
		}
		// A dead selected member hands selection on, drops out of view and unlocks the camera if
		// it was slot 1. The dying flag makes the path and onDeath run only once.
		if (health <= 0) {
		    if (slot == Game.selectedIndex) {
			Game.selectNextUnit();
			inView = false;
			if (slot == 1) {
			    Game.cameraLocked = false;
			}
			if (!dying) {
			    dying = true;
			    startPathTo(sprite.x, sprite.y);
			    onDeath();
			    // A member that is not the last one finishes at once; the flag must not outlive it.
			    dying = !finished;
			}
			// A pending restart finishes this unit, clears the flags and resets the level.
			if (restartRequested) {
			    finished = true;
			    restartRequested = false;
			    dying = false;
			    Game.resetLevel();
			}
		    } else {
			// A member that is not selected is finished through onDeath directly.
			onDeath();
		    }
		}
	    }
	    break;
	case 1:
	    // With a single squad member, kind 1 units take graded damage (15 per auto-fire frame, 200
	    // per blast) and show damage effects. With a larger squad, one grenade or blast destroys
	    // them outright.
	    if (Game.squadSize == 1) {
		if (health <= 0) {
		    die(false);
		}
		if (variant != 2) {
		    updateStationary();
		}
		updateLinkedEffect();

		if (Unit.autoFire && Game.cursor.targetSlot == slot) {
		    health -= 15;
		}

		for (int i = 0; i < 9; i++) {
		    if (Unit.blastTimers[i] == 1) {
			if (Math.abs(Unit.blastX[i] - sprite.x) < 60
			    && Math.abs(Unit.blastY[i] - sprite.y) < 60) {
			    if (isInBlast(slot, i)) {
				health -= 200;
			    }
			}
		    }
		}
	    } else {
		if (Unit.grenadeBlastTimer == 1) {
		    if (Math.abs(Unit.grenadeX - sprite.x) < 100
			&& Math.abs(Unit.grenadeY - sprite.y) < 100) {
			if (isInGrenadeBlast(slot)) {
			    die(false);
			}
		    }
		}
		for (int i = 0; i < 9; i++) {
		    if (Unit.blastTimers[i] == 1) {
			if (Math.abs(Unit.blastX[i] - sprite.x) < 60
			    && Math.abs(Unit.blastY[i] - sprite.y) < 60) {
			    if (isInBlast(slot, i)) {
				die(false);
			    }
			}
		    }
		}
	    }
	    break;
	case 2:
	    // Kind 2 variant 3 passes a grenade or blast on as a new blast; the other variants lose
	    // 128 or 200 health.
	    if (Unit.grenadeBlastTimer == 1) {
		if (Math.abs(Unit.grenadeX - sprite.x) < 100
		    && Math.abs(Unit.grenadeY - sprite.y) < 100) {
		    if (isInGrenadeBlast(slot)) {
			if (variant == 3) {
			    triggerBlast(slot, (byte) 2);
			} else {
			    health -= 128;
			}
		    }
		}
	    }
	    for (int i = 0; i < 9; i++) {
		if (Unit.blastTimers[i] == 1) {
		    if (Math.abs(Unit.blastX[i] - sprite.x) < 60
			&& Math.abs(Unit.blastY[i] - sprite.y) < 60) {
			if (isInBlast(slot, i)) {
			    if (variant == 3) {
				triggerBlast(slot, (byte) 2);
			    } else {
				health -= 200;
			    }
			}
		    }
		}
	    }
	    // While the cursor is on a kind 2 variant 3 unit, a running climb focuses it, a finished
	    // climb removes it, and a queued climb holds it; in each case the AI is skipped.
	    if (variant == 3) {
		if (Game.cursor.targetSlot == slot) {
		    if (climbTimer > 0) {
			Unit.focusedSlot = (byte) slot;
			break;
		    } else if (Unit.climbDone) {
			markFinished();
			break;
		    } else if (Unit.climbQueued) {
			break;
		    }
		}
	    }
	    // Under the cursor on animation 2 the unit becomes attackTarget; an active attack costs 60
	    // health and skips the AI and shot damage for this frame, though the sprite still
	    // advances.
	    if (Game.cursor.sprite.animation == 2
		&& Game.cursor.targetSlot == slot) {
		Unit.attackTarget = (byte) slot;
		if (attackActive) {
		    health -= 60;
		    break;
		}
	    }

	    updateAI();

	    // Shot damage depends on playerDistSq recorded by isPlayerInRange. The secondary weapon
	    // deals 200 below 22260 (about 149 px), 100 below 33391 (about 182 px) and 50 beyond; the
	    // primary deals 50 below 9660 (about 98 px) and 25 beyond. At 120 px (14400) that gives
	    // 200 and 25.
	    if (Unit.autoFire && Game.cursor.targetSlot == slot) {
		health -= 15;
		spawnEffect((byte) 0, (byte) 1, (byte) 5);
	    } else if (Unit.secondaryFired && Game.cursor.targetSlot == slot) {
		if (Unit.playerDistSq < 22260) {
		    health -= 200;
		} else if (Unit.playerDistSq < 33391) {
		    health -= 100;
		} else {
		    health -= 50;
		}
		spawnEffect((byte) 0, (byte) 1, (byte) 5);
	    } else if (Unit.primaryFired && Game.cursor.targetSlot == slot) {
		if (Unit.playerDistSq < 9660) {
		    health -= 50;
		} else {
		    health -= 25;
		}
		spawnEffect((byte) 0, (byte) 1, (byte) 5);
	    }
	    if (health <= 0) {
		onDeath();
	    }
	    break;
	case 3:
	    // Variants 7, 6 and 3 react to a grenade by blowing up, and otherwise check the blast
	    // slots.
	    if (variant == 7 || variant == 6 || variant == 3) {
		if (Unit.grenadeBlastTimer == 1
		    && Math.abs(Unit.grenadeX - sprite.x) < 100
		    && Math.abs(Unit.grenadeY - sprite.y) < 100
		    && isInGrenadeBlast(slot)) {
		    triggerBlast(slot, (byte) 2);
		} else {
		    checkBlasts();
		}
	    }
	    if (variant == 3) {
		if (sprite.animation == 1 && sprite.isAnimDone()) {
		    this.finished = true;
		}
	    }
	    // Destroyed kind 3 units are removed once the destruction animation (3, or 1 for variant
	    // 3) ends.
	    if (sprite.animation == 3 && sprite.isAnimDone()) {
		this.finished = true;
	    }
	    break;
	case 4:
	    if (variant == 1) {
		// Pointing at this unit with a pickup queued focuses it, unless another slot is already
		// focused.
		if (Unit.pickupQueued && Game.cursor.targetSlot == slot && focusedSlot == -1) {
		    focusedSlot = (byte) slot;
		}
		if (state == 1) {
		    inView = false;
		}
		if (Unit.grenadeBlastTimer == 1 && Math.abs(Unit.grenadeX - sprite.x) < 100
		    && Math.abs(Unit.grenadeY - sprite.y) < 100) {
		    if (isInGrenadeBlast(slot)) {
			// A grenade hit sets state 1, which hides it from then on, and sets the mission state
			// and end timer.
			state = 1;
			Game.missionState = 4;
			Game.endTimer = 2;
		    }
		}
	    }
	    /* remove the entry once its animation is done */
	    if (sprite.isAnimDone()) {
		// Any kind 4 unit is removed once its animation reports done.
		this.finished = true;
	    }
	    break;
	case 5:
	    if (variant == 2) {
		if (Unit.grenadeBlastTimer == 1) {
		    if (Math.abs(Unit.grenadeX - sprite.x) < 100
			&& Math.abs(Unit.grenadeY - sprite.y) < 100) {
			if (isInGrenadeBlast(slot)) {
			    triggerBlast(slot, (byte) 2);
			}
		    }
		}
		checkBlasts();
		// Kind 5 variant 2 also explodes from any shot fired while the cursor points at it.
		if (Unit.primaryFired || Unit.secondaryFired || Unit.autoFire) {
		    if (Game.cursor.targetSlot == slot) {
			triggerBlast(slot, (byte) 0);
		    }
		}
	    }
	    break;
	case 7:
	    Unit linked;
	    // Places this unit directly on top of its linked unit: the top of that unit's frame minus
	    // this unit's own frame height.
	    if ((sprite.animation == 9 || sprite.animation == 10)
		&& (linked = Battle.objects[targetSlot]) != null) {
		/* keep the effect on top of the linked unit */
		this.sprite.y = linked.sprite.y
		    - (Sprite.frameOffsetY[linked.typeIndex][Sprite.frameSeq[linked.typeIndex][linked.sprite.animation][linked.sprite.step]] & 0xff)
		    - Sprite.heightTable[this.typeIndex][Sprite.frameSeq[this.typeIndex][this.sprite.animation][this.sprite.step]];
	    }
	    break;
	default:
	    break;
	}
	// The sprite is advanced once the logic above has set animation, step and flags.
	sprite.update();
    }

    /**
     * Chain reaction: a unit inside an active blast sets off a blast of its own.
     */
    private void checkBlasts() {
	for (int i = 0; i < 9; i++) {
	    if (Unit.blastTimers[i] == 1) {
		if (Math.abs(Unit.blastX[i] - sprite.x) < 60 && Math.abs(Unit.blastY[i] - sprite.y) < 60) {
		    // Kind 3 variants 6 and 7 already on their destruction animation ignore further
		    // blasts, and the loop ends there.
		    if (kind == 3 && (variant == 7 || variant == 6) && sprite.animation == 3) {
			return;
		    }
		    if (isInBlast(slot, i)) {
			triggerBlast(slot, (byte) 2);
		    }
		}
	    }
	}
    }

    /**
     * Kind 3 units are consumed outright. Otherwise the first free slot (state 0) is armed as
     * state 2 at the unit's position, and only that one slot is used. delayCut shortens the linked
     * effect's delay.
     */
    private static void triggerBlast(int slot, byte delayCut) {
	// Kind 3 units are killed first. Variants 6 and 3 only switch to their destruction animation
	// and take no blast slot; variant 7 goes on to arm one.
	if (Battle.objects[slot].kind == 3) {
	    Battle.objects[slot].die(false);
	    Battle.objects[slot].sprite.looping = false;
	    if (Battle.objects[slot].variant == 6) {
		Battle.objects[slot].sprite.animation = 3;
		return;
	    } else if (Battle.objects[slot].variant == 3) {
		Battle.objects[slot].sprite.animation = 1;
		return;
	    }
	}
	// With all nine slots busy no blast is armed and, for kinds other than 3, the unit is not
	// killed either.
	for (int i = 0; i < 9; i++) {
	    if (Unit.blastTimers[i] == 0) {
		/* blast is loaded (to be activated) */
		Unit.blastTimers[i] = 2;
		Unit.blastX[i] = (short) Battle.objects[slot].sprite.x;
		Unit.blastY[i] = (short) Battle.objects[slot].sprite.y;
		// Squad members (apart from the variant 3 unit) survive their own blast and get an
		// explosion effect; units of other kinds die.
		if (Battle.objects[slot].kind == 0) {
		    if (Battle.objects[slot].variant != 3) {
			Battle.objects[slot].spawnEffect((byte) 10, (byte) 8, (byte) 0);
		    }
		} else {
		    Battle.objects[slot].die(false);
		}
		// The linked effect's delay is shortened by delayCut: 0 from direct triggers and 2 from
		// chains and grenades.
		if (Battle.objects[slot].effectSlot != -1) {
		    Game.ambientUnits[Battle.objects[slot].effectSlot].sprite.delay = (short) (Sprite.stepDurations[12][0][0] - delayCut);
		}
		if (Battle.objects[slot].variant == 7) {
		    Battle.objects[slot].sprite.animation = 3;
		    Battle.objects[slot].sprite.looping = false;
		    return;
		}
		break;
	    }
	}
    }

    /**
     * Takes the first free effect among firstSlot..firstSlot+slotCount-1, where a negative attackDelay marks
     * a slot as free. If all are busy nothing spawns and effectSlot is left unchanged.
     */
    private void spawnEffect(byte firstSlot, byte slotCount, byte animation) {
	// Linear scan; slotCount is small (at most 8 in the shown calls).
	byte freeSlot = firstSlot;
	while (freeSlot < firstSlot + slotCount && Game.ambientUnits[freeSlot].attackDelay >= 0) {
	    freeSlot++;
	}

	if (freeSlot < firstSlot + slotCount) {
	    // The cursor unit's explosions are marked busy with 10000 rather than an owner slot, and
	    // effectSlot is left untouched.
	    if (kind == 0 && variant == 3 && firstSlot == 10) {
		Game.ambientUnits[freeSlot].attackDelay = 10000;
		Game.ambientUnits[freeSlot].sprite.setAnimation(animation, 0);
		Game.ambientUnits[freeSlot].setPosition(sprite.x, sprite.y);
		return;
	    }
	    Game.ambientUnits[freeSlot].attackDelay = this.slot;
	    Game.ambientUnits[freeSlot].sprite.setAnimation(animation, 0);
	    effectSlot = freeSlot;

	    /* effect position, depending on the current frame */
	    short frame = Sprite.frameSeq[typeIndex][sprite.animation][0];
	    /* switch to last part */
	    int lastPart = Sprite.partIndex[typeIndex][frame].length - 1;
	    // The anchor is the bottom-right of frame 0's box, pulled back by half the size of the
	    // last part of the animation's first frame, so the effect sits on that part.
	    int rightOffset = -(Sprite.frameOffsetX[typeIndex][0] & 0xff) + Sprite.widthTable[typeIndex][0];
	    int bottomOffset = -(Sprite.frameOffsetY[typeIndex][0] & 0xff) + Sprite.heightTable[typeIndex][0];
	    int newx, newy;
	    if (kind == 0 && variant == 3) {
		newx = sprite.x;
		newy = sprite.y;
	    } else {
		newx = sprite.x + rightOffset
		    - ((Sprite.partWidth[typeIndex][Sprite.partIndex[typeIndex][frame][lastPart]] & 0xff) >> 1);
		newy = sprite.y + bottomOffset
		    - ((Sprite.partHeight[typeIndex][Sprite.partIndex[typeIndex][frame][lastPart]] & 0xff) >> 1);
	    }
	    /* apply a little deviance to seem more random */
	    if (kind == 0 && variant != 3 && firstSlot != 26) {
		// Squad member effects outside the group at 26 get up to 14 px of random offset on each
		// axis, with a random sign.
		byte deviance = (byte) (Math.abs(Game.random.nextInt()) % 15);
		if ((Math.abs(Game.random.nextInt()) % 2) == 0) {
		    deviance = (byte) (-deviance);
		}
		newx = newx + deviance;
		deviance = (byte) (Math.abs(Game.random.nextInt()) % 15);
		if ((Math.abs(Game.random.nextInt()) % 2) == 0) {
		    deviance = (byte) (-deviance);
		}
		newy = newy + deviance;
	    }
	    Game.ambientUnits[freeSlot].setPosition(newx, newy);

	    // Only explosions from the group at 10 play the sound.
	    if (firstSlot == 10) {
		Game.queueSound(5, false);
	    }
	}
    }

    /**
     * Keeps one damage effect per visible unit. With maxHealth 256, health 65..127 takes an effect
     * from slots 1..4 (animation 1), and health 64 or less drops any effect in 0..5 and takes one
     * from 6..9 (animation 3). Health 128 and above matches neither branch and leaves any held
     * effect in place.
     */
    public final void updateLinkedEffect() {
	if (inView) {
	    if (health < (maxHealth >> 1) && health > (maxHealth >> 2)) {
		if (effectSlot < 0) {
		    spawnEffect((byte) 1, (byte) 4, (byte) 1);
		    return;
		}
	    } else if (health <= (maxHealth >> 2)) {
		if (effectSlot >= 0 && effectSlot < 6) {
		    Game.ambientUnits[effectSlot].attackDelay = -1;
		    effectSlot = -1;
		}
		if (effectSlot < 0) {
		    spawnEffect((byte) 6, (byte) 4, (byte) 3);
		    return;
		}
	    }
	} else if (effectSlot >= 0) {
	    /* release the effect while out of view */
	    Game.ambientUnits[effectSlot].attackDelay = -1;
	    // Hidden units give their effect back so it can be reused.
	    effectSlot = -1;
	}
    }

    /**
     * Kind 3 variants 6, 7 and 3 are not marked finished here; their update removes them after the
     * destruction animation.
     */
    private void die(boolean stopEffects) {
	this.showHealth = false;

	if (kind != 3 || (variant != 6 && variant != 7 && variant != 3)) {
	    this.finished = true;
	}

	// The held effect is freed before the explosion is requested, so the explosion can reuse the
	// index.
	if (effectSlot >= 0) {
	    Game.ambientUnits[effectSlot].attackDelay = -1;
	}

	spawnEffect((byte) 10, (byte) 8, (byte) 0);

	// effectSlot now names the new explosion, or the freed effect if no explosion slot was free;
	// unless stopEffects is set, that effect skips to step 1.
	if (!stopEffects && effectSlot != -1) {
	    Game.ambientUnits[effectSlot].sprite.step = 1;
	}
    }

    private void markFinished() {
	this.finished = true;
    }

    /**
     * Marks the unit finished and leaves a remains effect from slots 18..25, whose animation
     * depends on baseFrame: 0 gives 80, 40 gives 81 and any other value gives 82.
     */
    private void onDeath() {
	this.showHealth = false;
	this.finished = true;
	if (kind == 2) {
	    if (baseFrame == 0) {
		spawnEffect((byte) 18, (byte) 8, (byte) 80);
	    } else if (baseFrame == 40) {
		spawnEffect((byte) 18, (byte) 8, (byte) 81);
	    } else {
		spawnEffect((byte) 18, (byte) 8, (byte) 82);
	    }
	} else if (kind == 0) {
	    // Squad members use slots 26..28 with the animation equal to their variant. A member that
	    // is still selected is kept alive while selection moves on.
	    spawnEffect((byte) 26, (byte) 3, (byte) (0 + variant));
	    if (slot == Game.selectedIndex) {
		finished = false;
		Game.selectNextUnit();
	    }
	}
    }

    /**
     * Passes a category index and points to Game.addScore: kind 1 gives 20, kind 2 gives 10 (5 for
     * variant 3) and kind 3 gives 30; other kinds give nothing.
     */
    public final void awardScore() {
	switch (kind) {
	case 1:
	    Game.addScore((short) 1, (short) 20);
	    break;
	case 2:
	    if (variant == 3) {
		Game.addScore((short) 2, (short) 5);
	    } else {
		Game.addScore((short) 0, (short) 10);
	    }
	    break;
	case 3:
	    Game.addScore((short) 3, (short) 30);
	    break;
	default:
	    break;
	}
    }

    /**
     * Battle.setEntityPath is expected to fill waypointX/waypointY. Index 0 is read without a length
     * check.
     */
    public final boolean startPathTo(int targetX, int targetY) {
	if (!Battle.setEntityPath(this, (short) sprite.x, (short) sprite.y, (short) targetX, (short) targetY)) {
	    return false;
	}
	// Starting at the first waypoint switches the unit to walking through setTarget.
	waypointIndex = 0;
	setTarget(waypointX[0], waypointY[0]);
	return true;
    }

    /**
     * Prepares a Bresenham walk. Example from (0, 0) to (10, 4): stepX and stepY are 1, the
     * doubled deltas are 20 and 8, x is the major axis and errorTerm is 8 - 10 = -2.
     */
    private void setTarget(int targetX, int targetY) {
	this.targetX = targetX;
	this.targetY = targetY;
	deltaY = this.targetY - sprite.y;
	deltaX = this.targetX - sprite.x;
	// When the unit is already on the target, nothing else changes, not even the state.
	if (deltaX == 0 && deltaY == 0) {
	    return;
	}
	// The facing is taken from halved deltas; (10, 4) becomes (5, 2), a slope of 102/256, which is
	// below slopeLow and gives direction 2.
	direction = directionOf(deltaX >> 1, deltaY >> 1);
	savedDirection = direction;
	if (deltaY < 0) {
	    deltaY = -deltaY;
	    stepY = -1;
	} else {
	    stepY = 1;
	}
	if (deltaX < 0) {
	    deltaX = -deltaX;
	    stepX = -1;
	} else {
	    stepX = 1;
	}
	deltaY = (deltaY << 1);
	deltaX = (deltaX << 1);
	// A tie between the deltas puts the y axis in the major role.
	if (deltaX > deltaY) {
	    errorTerm = deltaY - (deltaX >> 1);
	} else {
	    errorTerm = deltaX - (deltaY >> 1);
	}
	setState((byte) 1);
    }

    /**
     * Moves up to amount pixels along the major axis. Continuing the setTarget example, the first
     * step goes to (1, 0) with errorTerm 6, and the second moves y as well to reach (2, 1) with
     * errorTerm -6.
     */
    private void stepToward(byte amount) {
	int distY = Math.abs(sprite.y - targetY);
	int distX = Math.abs(sprite.x - targetX);
	// Arrival within amount px on both axes puts kind 2 units into waypoint waiting (state 4) and
	// other units into idle.
	if (distY < amount && distX < amount) {
	    if (kind == 2) {
		setState((byte) 4);
	    } else {
		setState((byte) 0);
	    }
	    return;
	}
	int steps = amount;
	// Aiming may have turned the unit, so the walking facing and animation are restored before
	// moving.
	if (direction != savedDirection) {
	    direction = savedDirection;
	    setState((byte) 1);
	}
	/* Bresenham step along the major axis */
	if (deltaX > deltaY) {
	    // The loop also stops on the major-axis target coordinate, so the last call can move fewer
	    // than amount pixels.
	    while (sprite.x != targetX && steps > 0) {
		if (errorTerm >= 0) {
		    sprite.y += stepY;
		    errorTerm -= deltaX;
		}
		sprite.x += stepX;
		errorTerm += deltaY;
		steps--;
	    }
	} else {
	    while (sprite.y != targetY && steps > 0) {
		if (errorTerm >= 0) {
		    sprite.x += stepX;
		    errorTerm -= deltaY;
		}
		sprite.y += stepY;
		errorTerm += deltaX;
		steps--;
	    }
	}
    }

    /**
     * Alternates between frames: a full 110x64 ellipse, then three 40 degree arcs 120 degrees
     * apart on each of two smaller rings.
     */
    private void drawSpinner(Graphics g) {
	g.setColor(0x969696);
	if (spinFlag) {
	    g.drawArc(sprite.x - Game.scrollX - 55, sprite.y - Game.scrollY - 33, 110, 64, 0, 360);
	    spinFlag = false;
	} else {
	    g.drawArc(sprite.x - Game.scrollX + 13 - 55, sprite.y - Game.scrollY + 8 - 33, 82, 48, spinAngle, 40);
	    g.drawArc(sprite.x - Game.scrollX + 13 - 55, sprite.y - Game.scrollY + 8 - 33, 82, 48, 120 + spinAngle, 40);
	    g.drawArc(sprite.x - Game.scrollX + 13 - 55, sprite.y - Game.scrollY + 8 - 33, 82, 48, 240 + spinAngle, 40);
	    g.drawArc(sprite.x - Game.scrollX + 6 - 55, sprite.y - Game.scrollY + 3 - 33, 96, 56, spinAngle, 40);
	    g.drawArc(sprite.x - Game.scrollX + 6 - 55, sprite.y - Game.scrollY + 3 - 33, 96, 56, 120 + spinAngle, 40);
	    g.drawArc(sprite.x - Game.scrollX + 6 - 55, sprite.y - Game.scrollY + 3 - 33, 96, 56, 240 + spinAngle, 40);
	    // 40 divides 360, so the angle lands exactly on 360 and wraps to 0.
	    spinAngle += 40;
	    if (spinAngle == 360) {
		spinAngle = 0;
	    }
	    spinFlag = true;
	}
    }

    /**
     * target -1 aims at the cursor; otherwise the line aims at the centre of frame 0 of the target
     * unit.
     */
    private static void drawShot(Graphics g, int slot, int target) {
	if ((target >= 0 && Battle.objects[target] == null) || Battle.objects[slot] == null) {
	    return;
	}

	// startShift is 1..3 and lengthShift is 1..9. The start jumps part way toward the target and only a
	// random fraction of the line is drawn, which makes the shot flicker.
	int startShift = 3 - (Math.abs(Game.random.nextInt()) % 3), lengthShift = (Math.abs(Game.random.nextInt()) % 9) + 1;
	// The previous colour is restored at the end, so callers keep their own colour.
	int oldColor = g.getColor();
	g.setColor(0xfdcf51);
	int sourceType = Battle.objects[slot].typeIndex;
	byte targetFrame = 0;
	// unit shot effect: get target coordinates
	int tx, ty;
	if (target >= 0) {
	    // draw shot to matching target
	    int targetType = Battle.objects[target].typeIndex;
	    tx = Battle.objects[target].sprite.x
		- Game.scrollX
		+ (-(Sprite.frameOffsetX[targetType][targetFrame] & 0xff))
		+ (Sprite.widthTable[targetType][targetFrame] >> 1);
	    ty = Battle.objects[target].sprite.y
		- Game.scrollY
		+ (-(Sprite.frameOffsetY[targetType][targetFrame] & 0xff))
		+ (Sprite.heightTable[targetType][targetFrame] >> 1);
	} else {
	    // draw shot to player
	    tx = Game.cursor.sprite.x - Game.scrollX;
	    ty = Game.cursor.sprite.y - Game.scrollY;
	}

	// unit shot effect: start coordinates
	short frame = Sprite.frameSeq[sourceType][Battle.objects[slot].sprite.animation][1];
	// The start is the centre of the first part of the second frame in the shooter's animation.
	int halfWidth = (Sprite.partWidth[sourceType][Sprite.partIndex[sourceType][frame][0]] & 0xff) >> 1;
	int halfHeight = (Sprite.partHeight[sourceType][Sprite.partIndex[sourceType][frame][0]] & 0xff) >> 1;
	int sx = Battle.objects[slot].sprite.x - Game.scrollX + (-(Sprite.frameOffsetX[sourceType][frame] & 0xff))
	    + (Sprite.partOffsetX[sourceType][frame][0] & 0xff)
	    + halfWidth;
	int sy = Battle.objects[slot].sprite.y - Game.scrollY + (-(Sprite.frameOffsetY[sourceType][frame] & 0xff))
	    + (Sprite.partOffsetY[sourceType][frame][0] & 0xff)
	    + halfHeight;
	// startShift 2 moves the start a quarter of the way to the target. lengthShift 1 then draws
	// half of what remains, while 9 draws 1/512 of it, almost a dot.
	sx = sx + ((tx - sx) >> startShift);
	sy = sy + ((ty - sy) >> startShift);
	g.drawLine(sx, sy,
		   sx + ((tx - sx) >> lengthShift), // only a random part of the line is drawn
		   sy + ((ty - sy) >> lengthShift));
	g.setColor(oldColor);
    }

    /**
     * Draws a 17x2 outline starting 8 px left of the origin and a fill coloured by health: above
     * half is green, above a quarter yellow, and the rest red.
     */
    private void drawHealthBar(Graphics g) {
	int sx = sprite.x - Game.scrollX - 8;
	int sy;

	int frame = Sprite.frameSeq[typeIndex][sprite.animation][0];

	/* height of the bar above the unit */
	int barOffset = 40;
	// Kind 1 bars sit above the last part of the frame instead of the fixed 40 px offset.
	if (kind == 1) {
	    /* switch to last part */
	    int lastPart = Sprite.partIndex[typeIndex][frame].length - 1;
	    barOffset = Sprite.partHeight[typeIndex][Sprite.partIndex[typeIndex][frame][lastPart]] & 0xff;
	}
	sy = sprite.y - Game.scrollY - (Sprite.frameOffsetY[typeIndex][0] & 0xff)
	    + Sprite.heightTable[typeIndex][0] - barOffset - 5;

	/* bar outline */
	g.setColor(0x201000);
	g.drawRect(sx, sy, 17, 2);

	if (this.health > (this.maxHealth >> 1)) {
	    g.setColor(0x40b010);
	} else {
	    if (this.health > (this.maxHealth >> 2)) {
		/* warning severity */
		g.setColor(0xf0f000);
	    } else {
		g.setColor(0xa0100a);
	    }
	}
	// Each supported maximum uses a shift that makes full health 16 px wide: 128>>3, 256>>4,
	// 512>>5 and 32>>1. Other maximums draw no fill.
	if (this.maxHealth == 0x80) {
	    g.fillRect(sx + 1, sy + 1, this.health >> 3, 1);
	} else if (this.maxHealth == 0x100) {
	    g.fillRect(sx + 1, sy + 1, this.health >> 4, 1);
	} else if (this.maxHealth == 0x200) {
	    g.fillRect(sx + 1, sy + 1, this.health >> 5, 1);
	} else if (this.maxHealth == 0x20) {
	    g.fillRect(sx + 1, sy + 1, this.health >> 1, 1);
	}
    }

    /**
     * Draws progress above the focused unit; nothing is drawn if that slot is empty.
     */
    private static void drawClimbBar(Graphics g) {
	if (Battle.objects[Unit.focusedSlot] == null) {
	    return;
	}
	int sx = Battle.objects[Unit.focusedSlot].sprite.x - Game.scrollX - 8;
	int sy = Battle.objects[Unit.focusedSlot].sprite.y
	    - Game.scrollY
	    - (Sprite.frameOffsetY[Battle.objects[Unit.focusedSlot].typeIndex][0] & 0xff)
	    - 5;

	// Yellow for the first half of the countdown, green once it is at 16 or below.
	if (climbTimer > 16) {
	    g.setColor(0xf0f000);
	} else {
	    g.setColor(0x40b010);
	}
	g.drawRect(sx, sy, 17, 2);
	// The bar fills as climbTimer falls from 32, reaching 16 px when it hits 0.
	g.fillRect(sx + 1, sy + 1, (32 - climbTimer) >> 1, 1);
    }

    /**
     * Colour for a count: red at 10 or below, yellow at 20 or below, green above. When slot 2 is
     * selected the limits are 1 and 2, so 2 grenades show yellow and 1 shows red.
     */
    private static int colorForValue(short count) {
	int color = 0x40b010;
	int redLimit = 10;
	int yellowLimit = 20;
	if (Game.selectedIndex == 2) {
	    redLimit = 1;
	    yellowLimit = 2;
	}
	if (count <= redLimit) {
	    color = 0xa0100a;
	} else if (count <= yellowLimit) {
	    /* warning */
	    color = 0xf0f000;
	}
	return color;
    }

    public static void drawSlotPanel(Graphics g, byte slot) {
	int left, width;
	String countText = "";
	int countX = 0;

	// Missing or dead units get no panel, but the frames are still drawn at the end.
	if (Battle.objects[slot] == null || Battle.objects[slot].health <= 0) {
	    /* missing or dead units get no panel */
	} else {
	    g.setColor(0x201000);
	    // Panel widths come from neighbouring left edges: 76 for slot 0, 80 for slot 1 and 78 for
	    // slot 2.
	    left = slotLeftX[slot];
	    if (slot == 2) {
		width = 238 - slotLeftX[slot];
	    } else {
		width = slotLeftX[slot + 1] - 2 - left;
	    }
	    g.fillRect(left + 1, 280, width, 25);
	    // The selected slot's panel is highlighted according to the cursor animation; other values
	    // show that slot's ammo, or a marker when it is empty.
	    if (slot == Game.selectedIndex) {
		switch (Game.cursor.sprite.animation) {
		case 2:
		    g.setColor(0x40b010);
		    g.fillRect(slotMarkerX[Game.selectedIndex], 280, 5, 25);
		    break;
		case 6:
		    g.setColor(0x40b010);
		    g.fillRect(214 - 5, 280, 11, 25);
		    break;
		case 7:
		    g.setColor(Unit.colorForValue(Unit.medkitCount));
		    g.fillRect(194 - 5, 280, 10, 25);
		    countText = Unit.medkitCount + "";
		    countX = 194 + 2;
		    break;
		default:
		    if (slot == Game.selectedIndex) {
			switch (slot) {
			case 0:
			    if (Unit.primaryAmmo > 0) {
				g.setColor(Unit.colorForValue(Unit.primaryAmmo));
				g.fillRect(1, 280, 59, 25);
			    } else {
				g.setColor(0x40b010);
				g.fillRect(slotMarkerX[Game.selectedIndex], 280, 5, 25);
			    }
			    countText = Unit.primaryAmmo + "";
			    countX = 32;
			    break;
			case 1:
			    if (Unit.secondaryAmmo > 0) {
				g.setColor(Unit.colorForValue(Unit.secondaryAmmo));
				g.fillRect(79, 280, 63, 25);
			    } else {
				g.setColor(0x40b010);
				g.fillRect(slotMarkerX[Game.selectedIndex], 280, 5, 25);
			    }
			    countText = Unit.secondaryAmmo + "";
			    countX = 110;
			    break;
			case 2:
			    if (Unit.grenadeCount > 0) {
				g.setColor(Unit.colorForValue(Unit.grenadeCount));
				g.fillRect(172, 280, 7, 25);
				countText = Unit.grenadeCount + "";
				countX = 177;
			    } else {
				g.setColor(0x40b010);
				g.fillRect(slotMarkerX[Game.selectedIndex], 280, 5, 25);
			    }
			    break;
			default:
			    break;
			}
		    }
		    break;
		}
	    }
	    /* portrait and counter */
	    Game.portrait.sprite.setAnimation(slot, 0);
	    // The portrait sits just inside the panel at screen y 279, converted to world coordinates
	    // because the sprite draw subtracts the scroll.
	    Game.portrait.setPosition(Game.scrollX + slotLeftX[slot] + 1, Game.scrollY + 320 - 42 + 1);
	    Game.portrait.sprite.draw(g, 0);
	    Game.drawText(g, countText, countX, 304, (byte) 25, 40, 0);
	}
	// The frames are redrawn each time because the panel fill covers them.
	drawSlotFrames(g);
    }

    /**
     * Redraws only the bar strip of one slot, clipped to 52x6.
     */
    public static void drawSlotHealth(Graphics g, byte slot) {
	int w = 50 + 2;
	g.setClip(slotBarStartX[slot], 310, w, 6);
	g.setColor(0x201000);
	g.fillRect(slotBarStartX[slot], 310, w, 6);
	if (Battle.objects[slot] == null) {
	    drawSlotPortrait(g, slot);
	} else {
	    int hp = Battle.objects[slot].health;
	    int maxHp = Battle.objects[slot].maxHealth;
	    // A running hit flash makes the bar red whatever the health.
	    if (Battle.objects[slot].stunTimer > 0) {
		/* flash to signal a hit */
		g.setColor(0xa0100a);
	    } else {
		if (hp > maxHp >> 1) {
		    g.setColor(0x40b010);
		} else {
		    if (hp > maxHp >> 2) {
			g.setColor(0xf0f000);
		    } else {
			g.setColor(0xa0100a);
		    }
		}
	    }
	    // The bar length is hp * 52 / maxHp; 128 of 256 gives 26 px. A dead member shows its
	    // alternate portrait instead.
	    if (hp > 0) {
		g.fillRect(slotBarStartX[slot], 310, (hp * w) / maxHp, 6);
	    } else {
		drawSlotPortrait(g, slot);
	    }
	}
	drawSlotFrames(g);
    }

    /**
     * Portrait animation slot + 3 is drawn for empty or dead slots; the clip is widened to the
     * whole panel strip first.
     */
    private static void drawSlotPortrait(Graphics g, byte slot) {
	g.setClip(0, 278, 240, 42);
	Game.portrait.sprite.setAnimation(slot + 3, 0);
	Game.portrait.setPosition(Game.scrollX + slotLeftX[slot] + 1, Game.scrollY + 320 - 42 + 1);
	Game.portrait.sprite.draw(g, 0);
    }

    /**
     * Frame colours: a hit flash calls drawAlertBorder and marks the slot dirty, while the heal
     * target held by Battle.objects[2] gets white and the selected slot green.
     */
    public static void drawSlotFrames(Graphics g) {
	g.setClip(0, 278, 240, 42);
	for (int i = 0; i < 3; i++) {
	    /* slot frame */
	    g.setColor(0x404010);
	    if (Battle.objects[i] != null) {
		if (Battle.objects[i].stunTimer > 0) {
		    /* hit flash */
		    Game.dirtyFlags[i] = true;
		    Game.drawAlertBorder(g);
		} else {
		    if (Battle.objects[2] != null) {
			if (Battle.objects[2].bestTarget == i) {
			    g.setColor(0xffffff);
			} else {
			    if (Game.selectedIndex == i) {
				/* highlight selection */
				g.setColor(0x40b010);
			    }
			}
		    } else {
			if (Game.selectedIndex == i) {
			    g.setColor(0x40b010);
			}
		    }
		}
	    }
	    // The last frame runs to the screen edge at 240 instead of to the next slot.
	    if (i != 2) {
		g.drawRect(slotLeftX[i], 278, slotLeftX[i + 1] - slotLeftX[i] - 1, 41);
	    } else {
		g.drawRect(slotLeftX[i], 278, 240 - slotLeftX[i] - 1, 41);
	    }
	}
    }

    /**
     * Expects the caller to set the colour for the right-hand area, which is filled before the
     * health colour is picked.
     */
    public static void drawHud(Graphics g) {
	g.fillRect(122, 278, 118, 42);

	/* health colour: green, yellow under half, red under a quarter */
	int h = Battle.objects[Game.selectedIndex].health;
	int maxh = Battle.objects[Game.selectedIndex].maxHealth;
	if (h > maxh >> 1) {
	    g.setColor(0x40b010);
	} else {
	    if (h > maxh >> 2) {
		g.setColor(0xf0f000);
	    } else {
		g.setColor(0xa0100a);
	    }
	}

	// The left 122 px are refilled only when the health colour differs from the last call.
	if (g.getColor() != Unit.lastBarColor) {
	    g.fillRect(0, 278, 122, 42);
	}

	Unit.lastBarColor = g.getColor();
	g.drawImage(Game.images[9], 0, 278, 0);
	/* health bar */
	g.fillRect(128, 296, (h * 103) / (maxh), 6);

	// The bar is up to 103 px; 200 of 256 health gives 200 * 103 / 256 = 80 px.
	g.setColor(0x404010);
	g.drawRect(126, 294, 106, 9);
    }

    /**
     * Maps an offset to a facing 0..7. (0, 0) gives 0. (10, -3) has slope 768/10 = 76, below
     * slopeLow, so it gives 2. (10, 10) has slope 256 and gives 3. (2, 10) has slope 1280, at
     * least slopeHigh, so it gives 4.
     */
    public static byte directionOf(int dx, int dy) {
	byte direction;

	int slope;
	if (dx == 0) {
	    if (dy > 0) {
		direction = 4;
	    } else {
		direction = 0;
	    }
	} else if (dy == 0) {
	    if (dx > 0) {
		direction = 2;
	    } else {
		direction = 6;
	    }
	} else {
	    // slope |dy| / |dx| in 8.8 fixed point
	    slope = (dy > 0 ? dy : -dy) << 8;
	    // The slope is |dy| * 256 / |dx|, rounded down by integer division.
	    slope /= (dx > 0 ? dx : -dx);
	    if (slope < slopeLow) {
		if (dx > 0) {
		    direction = 2;
		} else {
		    direction = 6;
		}
	    } else {
		if (slope < slopeHigh) {
		    if (dx > 0) {
			if (dy > 0) {
			    direction = 3;
			} else {
			    direction = 1;
			}
		    } else {
			if (dy < 0) {
			    direction = 7;
			} else {
			    direction = 5;
			}
		    }
		} else {
		    if (dy > 0) {
			direction = 4;
		    } else {
			direction = 0;
		    }
		}
	    }
	}
	return direction;
    }

    /**
     * Hidden sprites are never hit. Squad members and kind 2 units use a column of ±halfWidth
     * around the origin x over the frame height; kinds 1, 3 and 5 and kind 4 variant 1 use the
     * full frame box.
     */
    public final boolean isPointerOver() {
	if (this.sprite.hidden) {
	    return false;
	}
	int pointerX = Game.cursor.sprite.x;
	int pointerY = Game.cursor.sprite.y;

	// Fall-through is intended: kind 0 uses the halfWidth test of kind 2, and kind 4 variant 1 uses
	// the box test of kinds 1, 3 and 5.
	switch (this.kind) {
	case 0:
	    if (variant == 3) {
		return false;
	    }
	case 2:
	    // halfWidth comes from the per-variant table for kind 2 and from the default for kind 0.
	    short halfWidth;
	    if (kind == 2) {
		halfWidth = pointerHalfWidthByVariant[variant];
	    } else {
		halfWidth = defaultPointerHalfWidth;
	    }
	    int locx = this.sprite.x;
	    int locy = this.sprite.y
		- (Sprite.frameOffsetY[this.typeIndex][Sprite.frameSeq[this.typeIndex][this.sprite.animation][this.sprite.step]] & 0xff);
	    if (pointerX >= locx - halfWidth && pointerX <= locx + halfWidth
		&& pointerY >= locy
		&& pointerY <= locy + Sprite.heightTable[this.typeIndex][Sprite.frameSeq[this.typeIndex][this.sprite.animation][this.sprite.step]]) {
		return true;
	    } else {
		return false;
	    }
	case 4:
	    if (variant != 1) {
		return false;
	    }
	case 1:
	case 3:
	case 5:
	    // locx and locy are assigned here before use, as the fall-through from case 4 skips the
	    // assignments in case 2.
	    locx = this.sprite.x
		- (Sprite.frameOffsetX[this.typeIndex][Sprite.frameSeq[this.typeIndex][this.sprite.animation][this.sprite.step]] & 0xff);
	    locy = this.sprite.y
		- (Sprite.frameOffsetY[this.typeIndex][Sprite.frameSeq[this.typeIndex][this.sprite.animation][this.sprite.step]] & 0xff);
	    if (pointerX >= locx
		&& pointerX <= locx + Sprite.widthTable[this.typeIndex][Sprite.frameSeq[this.typeIndex][this.sprite.animation][this.sprite.step]]
		&& pointerY >= locy
		&& pointerY <= locy + Sprite.heightTable[this.typeIndex][Sprite.frameSeq[this.typeIndex][this.sprite.animation][this.sprite.step]]) {
		return true;
	    } else {
		return false;
	    }
	default:
	    return false;
	}
    }

    /**
     * Compares frame centres of the selected member and this unit using squared distance. With
     * slot 2 selected and pose 5, a target 20 px away (400 < 576) is rejected.
     */
    public final boolean isPlayerInRange(int rangeSq, short pose) {
	int x = Battle.objects[Game.selectedIndex].getCenter(true) - this.getCenter(true);
	int y = Battle.objects[Game.selectedIndex].getCenter(false) - this.getCenter(false);
	int distance = x * x + y * y;
	if (distance > rangeSq) {
	    return false;
	}
	// Slot 2 with pose 5 rejects targets closer than 24 px.
	if (Game.selectedIndex == 2 && pose == 5) {
	    // too close for this action
	    if (distance < 24 * 24) {
		return false;
	    }
	}
	if (Game.selectedIndex == 0 || Game.selectedIndex == 1) {
	    // Only slots 0 and 1 record the distance, and the shot damage in update reads it.
	    playerDistSq = distance;
	}
	return true;
    }

    /**
     * Tests the four corners of the current frame box against Battle.isBlockedAt and returns true
     * as soon as one reports 1.
     */
    public final boolean isOverlappingBlock() {
	int tx, ty;
	tx = this.sprite.x
	    - (Sprite.frameOffsetX[this.typeIndex][Sprite.frameSeq[this.typeIndex][this.sprite.animation][this.sprite.step]] & 0xff);
	ty = this.sprite.y
	    - (Sprite.frameOffsetY[this.typeIndex][Sprite.frameSeq[this.typeIndex][this.sprite.animation][this.sprite.step]] & 0xff);
	if (Battle.isBlockedAt(tx, ty) == 1) {
	    return true;
	} else if (Battle.isBlockedAt(
				 tx + Sprite.widthTable[this.typeIndex][Sprite.frameSeq[this.typeIndex][this.sprite.animation][this.sprite.step]],
				 ty) == 1) {
	    return true;
	} else if (Battle.isBlockedAt(
				 tx,
				 ty
				 + Sprite.heightTable[this.typeIndex][Sprite.frameSeq[this.typeIndex][this.sprite.animation][this.sprite.step]]) == 1) {
	    return true;
	} else if (Battle.isBlockedAt(
				 tx
				 + Sprite.widthTable[this.typeIndex][Sprite.frameSeq[this.typeIndex][this.sprite.animation][this.sprite.step]],
				 ty
				 + Sprite.heightTable[this.typeIndex][Sprite.frameSeq[this.typeIndex][this.sprite.animation][this.sprite.step]]) == 1) {
	    return true;
	}
	return false;
    }

}

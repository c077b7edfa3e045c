/*
 * Models one game entity (its position, motion, animation sequence and collision boxes) together
 * with player-wide stats and per-kind behaviour that all entities share through static fields.
 * Each tick update() runs applyPhysics(), which integrates velocity, resolves tile and sprite
 * contacts and hands off to a kind-specific routine through dispatchKind(). It then runs
 * advanceFrame(), which steps the animation and, when a sequence ends, applies end-of-sequence
 * effects, calls decideAction() and switches to pendingAction. setState() restarts the sequence
 * and loads velocity, acceleration and the next state from the Sprite's sequenceInfo table, so
 * most motion and state chains are table-driven. readState() and writeState() move an actor to and
 * from a level byte record, and the static handlePlayerInput() turns key codes into player state
 * changes; the per-kind routines dereference the static player, so it must be assigned first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Actor {
	/** Entity type (index into Sprite table). */
	public int kind = -1;
	/** Pointer/handle to sprite asset. */
	public Sprite frameData = null;
	/** Index of the current frame. */
	public int frameIndex;
	/** Current animation state (row in sequence table). */
	public int state;
	/** State to switch to when the current sequence ends. */
	private int pendingAction;
	/** Current animation step in the sequence. */
	private int sequenceIndex;
	/** Logical index/ID. */
	public int slot = 0;
	/** Ticks spent on the current sequence step. */
	private byte frameTime;
	/**
	 * Position of this actor in GameCanvas.sprites; resolveCollisions(), findLandingKind() and
	 * findObstacleKind() compare loop indices with it to skip the actor itself, and reset() sets
	 * it to -1.
	 */
	public short selfIndex = 0;
	/** If true, the actor is removed on the next update. */
	public boolean dead = false;
	/** X position in world space. */
	public int posX = 0;
	/** Y position in world space. */
	public int posY = 0;
	/** X velocity (applied to posX each frame). */
	public int velX = 0;
	/** Y velocity (applied to posY each frame). */
	public int velY = 0;
	/** X acceleration (applied to velX each frame). */
	public int accelX = 0;
	/** Y acceleration (applied to velY each frame). */
	public int accelY = 0;
	/**
	 * Flag buffer: [0]=facing, [1]=flipped vertically, [3]=always updated,
	 * [4]=removed while inactive
	 */
	public boolean[] flags = null;
	/** Per-instance parameter bytes from the level data. */
	public byte[] params = null;
	/** (startX, startY, endX, endY) */
	private short[] hitBox = {0, 0, 0, 0};
	/** (minX, minY, maxX, maxY) */
	private short[] worldBox = {0, 0, 0, 0};
	/** (startX, startY, endX, endY) */
	private byte[] byteBox = {0, 0, 0, 0};
	/** (startX, startY, endX, endY) */
	private short[] targetBox = {0, 0, 0, 0};
	/** Part image ids passed to the renderer. */
	public short[] partImageIds = null;
	/**
	 * The actor of kind 1, set by readState() and applyKindEffects(); the per-kind routines and
	 * static helpers read it without a null check, and only handlePlayerInput() tests it for null.
	 */
	public static Actor player = null;
	/**
	 * Per-actor hit points, lowered by applyContactDamage() and clamped at zero there; readState()
	 * overwrites this default with the first two parameter bytes for kinds 2 and 5 to 12.
	 */
	public int health = 1200;
	/**
	 * Player stats shared by all actors: energy drops on contact, ammo on firing and charge while
	 * fading; collectPickup() raises the maxima, and refills set a current value equal to its
	 * maximum.
	 */
	public static int energy = 1200;
	public static int maxEnergy = 1200;
	public static int ammo = 20;
	public static int maxAmmo = 20;
	public static int charge = 90;
	public static int maxCharge = 90;

	/**
	 * Growth counters for the three stat bars, added to the label x position passed to
	 * spawnLabel() and kept at or below GamePlay.statBarMaxOffset by collectPickup().
	 */
	public static int energyLevel = 0;
	public static int ammoLevel = 0;
	public static int chargeLevel = 0;

	/** Owning canvas, shared by all actors. */
	public static GameCanvas world = null;
	/**
	 * halfTileSize is computed once when the class loads, from TileMap.cellWidth at that moment;
	 * tileBelow and tileSide are scratch results of cell probes, overwritten by whichever method
	 * ran last.
	 */
	public static int halfTileSize = TileMap.cellWidth >> 1, tileBelow, tileSide;
	/** Vertical speed threshold for a hard landing. */
	public int hardLandingSpeed = 30;
	/**
	 * resolveHardLanding() compares the player's fall speed with thresholds[0].
	 */
	public static final byte[] thresholds = {30, 26, 22};
	/**
	 * Destination that moveToTarget() eases kind 2 toward; applyKindEffects() starts it at the
	 * spawn point, and updateAiState() and applyContactDamage() retarget it relative to the
	 * player.
	 */
	public int targetX;
	public int targetY;
	/**
	 * While health is below this value, kind 2 uses its far approach offset and fires at the end
	 * of state 1.
	 */
	public int maxHealth = 8000;
	/**
	 * Ticks left before kind 2 picks a random spot above the player; moveToTarget() counts it down
	 * outside states 2 and 6 and restores 105 after it fires.
	 */
	public int idleTimer = 105;
	/**
	 * Offset from a kind 2 actor to the kind 3 sprite it spawns; the x part is negated when the
	 * actor is not mirrored.
	 */
	public int shotOffsetX = 66;
	public int shotOffsetY = 22;
	/**
	 * Arguments kept for probeTile(): hitBox indices (-1 selects the origin on that axis) and
	 * extra pixel offsets, set by updatePlayerState() and resolveCollisions() just before probing.
	 */
	public int probeXIndex;
	public int probeYIndex;
	public int probeDx;
	public int probeDy;
	/**
	 * Scratch edges and cell types written by checkLedge() and clampToEdge(); they hold only the
	 * results of the most recent such call.
	 */
	public int footOffset;
	public int topEdge;
	public int bottomEdge;
	public int leftEdge;
	public int rightEdge;
	public int cornerTileA;
	public int cornerTileB;
	/** Update tick counter. */
	public int tick = 0;
	/** Ticks spent reloading. */
	public static int loadTicks = 0;

	/**
	 * Static scratch shared by every actor: effectDx/effectDy hold the last applyEffectOffset()
	 * shift, and the edge fields below are overwritten by isLeftOf(), isRightOf() and
	 * findObstacleKind(), so they are valid only straight after those calls.
	 */
	public static int effectDx, effectDy;
	/**
	 * When set, findObstacleKind() tests a point 8 px higher above the player's head.
	 */
	public static boolean crouching;
	public static int probeLeft, probeRight;
	public static int myRight, myLeft, myTop, myBottom;
	public static int otherRight, otherLeft, otherTop, otherBottom;

	/**
	 * Shares the canvas with all actors and allocates per-instance buffers.
	 */
	public Actor(GameCanvas canvas) {
		// The first canvas passed in is kept in the static world and later ones are ignored. The
		// buffer sizes (5 flags, 16 params, 5 part ids) are what reset() and the serialisation
		// code index into.
		if (world == null) {
			world = canvas;
		}
		flags = new boolean[5];
		params = new byte[16];
		partImageIds = new short[5];
	}

	/**
	 * Parse spawn data blob into this sprite.
	 */
	public final void readState(byte[] bytes, int pos) {
		// Record layout read here: 2 skipped bytes, kind, state, flag bits, parameter count, x and
		// y as 16-bit values, four targetBox shorts, paramCount parameter bytes, one 16-bit image
		// id per sprite part, then a string read by GameCanvas.readUTFAt(). writeState() rewrites
		// this layout in place but leaves kind and the count untouched.
		pos += 2;
		kind = bytes[pos++];
		frameData = world.getAnimation(kind);
		state = bytes[pos++];
		byte flagByte = bytes[pos++];
		setMirrored((flagByte & 0x01) != 0);
		setFlipped((flagByte & 0x02) != 0);
		flags[2] = (flagByte & 0x04) != 0;
		flags[3] = (flagByte & 0x08) != 0;
		flags[4] = (flagByte & 0x10) != 0;
		byte paramCount = bytes[pos++];
		posX = GameCanvas.readShort(bytes, pos);
		pos += 2;
		posY = GameCanvas.readShort(bytes, pos);
		pos += 2;
		targetBox[0] = (short) GameCanvas
				.readShort(bytes, pos);
		targetBox[1] = (short) GameCanvas
				.readShort(bytes, pos + 2);
		targetBox[2] = (short) GameCanvas
				.readShort(bytes, pos + 4);
		targetBox[3] = (short) GameCanvas
				.readShort(bytes, pos + 6);
		pos += 8;
		if (paramCount > 0)
			System.arraycopy(bytes, pos, params, 0, paramCount);
		if (isWalkerKind(kind)) {
			// For walker kinds the first two parameter bytes hold starting health as a big-endian
			// value, e.g. bytes 0x04 and 0xB0 give 1200.
			health = readShort(0);
		}
		// Parameter slots beyond those the record supplies are zeroed so values from an earlier
		// use of this actor do not remain.
		for (int idx = paramCount; idx < params.length; idx++)
			params[idx] = 0;
		int offset = pos + paramCount;
		// One 16-bit image id is read per part reported by the kind's Sprite, and offset ends just
		// past them, where the string starts.
		for (int part = 0; part < frameData.getPartCount(); part++) {
			partImageIds[part] = (short) GameCanvas
					.readShort(bytes, offset);
			offset += 2;
		}
		// Loading the kind 1 record makes it the player and refills and saves the stats.
		if (kind == 1) {
			player = this;
			GamePlay.refillStats();
			GamePlay.saveProgress();
		}
		GameCanvas.readUTFAt(bytes, offset);
		applyKindEffects();
		// Forcing the state reloads its first frame, hit box and table velocities even when it
		// equals the current value, after applyKindEffects() has run.
		setState(state, true);
	}

	/**
	 * Applies the packed flag bits (facing, flip and the three extra flags).
	 */
	public final void setFlags(int bits) {
		setMirrored((bits & 0x01) != 0);
		setFlipped((bits & 0x02) != 0);
		flags[2] = (bits & 0x04) != 0;
		flags[3] = (bits & 0x08) != 0;
		flags[4] = (bits & 0x10) != 0;
	}

	private void applyKindEffects() {
		// Spawn-time effects per kind: kind 1 takes camera focus unless an overlay shows, kind 2
		// starts with its target at its spawn point, kind 9 enters state 6, and kind 23 is removed
		// if the unlock flag indexed by params[2] is already set (-1 means no flag).
		switch (kind) {
			case 1 :
				player = this;
				if (GamePlay.showOverlay)
					return;
				else
					TileMap.setFocus(this, false);
				return;
			case 2 :
				targetX = posX;
				targetY = posY;
				break;
			case 9 :
				setState(6, false);
				return;
			case 23 :
				if (params[2] != -1 && GamePlay.unlockFlags[params[2]])
					dead = true;
				return;
		}
	}

	private int readShort(int index) {
		// Combines params[index] and params[index + 1] as an unsigned 16-bit value; the masks undo
		// byte sign extension, so bytes -1 and 0x10 give 0xFF10 = 65296 rather than a negative
		// number.
		return ((readByte(index) << 8) & 0xFF00)
				| (readByte(index + 1) & 0x00FF);
	}

	/**
	 * Initialize runtime state for a sprite in a world template.
	 */
	public final void init(int newKind, int newState, int x, int y,
			boolean facing) {
		kind = newKind;
		frameData = world.getAnimation(kind);
		state = newState;
		setMirrored(facing);
		// The state is applied before the position is stored; part image ids come from the
		// Sprite's own defaults instead of a level record.
		setState(state, true);
		posX = x;
		posY = y;
		System.arraycopy(frameData.partImageIds, 0, partImageIds, 0,
				frameData.partImageIds.length);
	}

	/**
	 * Reads a 1-, 2- or 4-byte value from the scene data table. Index+Field =
	 * table offset
	 */
	public static int readTableValue(int index, int field, int type) {
		// Reads GameCanvas.sceneData at the scene's start offset plus field: with
		// sceneOffsets[index] = 100 and field 4, type 2 reads the 16-bit value at bytes 104-105.
		// Type 1 returns the signed byte, and any type other than 1, 2 or 4 returns 0.
		int addr = GameCanvas.sceneOffsets[index] + field;
		switch (type) {
			case 1 :
				return GameCanvas.sceneData[addr];
			case 2 :
				return GameCanvas.readShort(GameCanvas.sceneData, addr);
			case 4 :
				return GameCanvas.readInt(GameCanvas.sceneData, addr);
			default :
				return 0;
		}
	}

	/**
	 * Processes sprite state per frame.
	 */
	public final void update() {
		// A dead actor leaves through setActive(true), which also clears flags[4]; nothing else
		// runs for it this tick.
		if (dead) {
			setActive(true);
			return;
		}
		if (!flags[3] && !world.isSpriteVisible(slot)) {
			// Unless flags[3] keeps it running, an actor outside the visible set is removed;
			// setActive(!flags[4]) leaves flags[4] at its current value.
			setActive(!flags[4]);
			return;
		}
		// Physics runs before the animation step so the frame advance sees states chosen by
		// movement and contact checks; tick counts every update that is not removed.
		applyPhysics();
		advanceFrame();
		tick++;
	}

	private void applyPhysics() {
		// While fading out, non-player actors move only when tick % 3 is 2, one tick in three;
		// advanceFrame() applies a similar pacing to animation.
		if (GamePlay.fadingOut && kind != 1 && tick % 3 < 2)
			return;
		if (GamePlay.showBottomBar)
			return;
		posX += velX;
		// Downward displacement per tick is capped at tileHeight - 1 so a fast fall cannot skip a
		// cell row; upward motion is not capped. Acceleration is added after moving, so the new
		// velocity takes effect next tick.
		posY += Math.min(velY, TileMap.tileHeight - 1);
		velX += accelX;
		velY += accelY;
		// Tile collision for flying entities
		if (velY < 0 && isFlyingKind(this)) {
			// Kinds 14 and 34, while rising, probe 5 px ahead in their x direction at their top
			// edge, looking further up by velY only when it is faster than -12.
			int lift = (velY < -12) ? velY : 0;
			if (velX < 0)
				tileBelow = TileMap.readCellType(posX - 5,
						posY + hitBox[1] + lift);
			else
				tileBelow = TileMap.readCellType(posX + 5,
						posY + hitBox[1] + lift);
			// On a solid cell the top edge is pushed to the bottom of that cell: with cellHeight
			// 16 and top edge 37 it becomes (37 / 16 + 1) * 16 = 48.
			if (isSolidTile(tileBelow))
				posY = ((posY + hitBox[1]) / TileMap.cellHeight + 1)
										* TileMap.cellHeight - hitBox[1];
		}
		// Boxes are rebuilt after moving so ledge, edge and sprite checks below use the current
		// frame's shape and facing.
		computeHitBox();
		computeByteBox();
		if (velY != 0)
			checkLedge(velY > 0);
		// Kind 8, and any actor in state 2, skip horizontal edge clamping and sprite pushing.
		if (velX != 0 && kind != 8 && state != 2) {
			clampToEdge(velX > 0);
			resolveCollisions(null);
		}
		// Per-kind behaviour is suspended while GamePlay.showOverlay is set, though the motion
		// above still applies.
		if (!GamePlay.showOverlay)
			dispatchKind();
	}

	private static boolean isFlyingKind(Actor other) {
		if (other.kind == 14 || other.kind == 34)
			return true;
		return false;
	}

	private static boolean isWalkerKind(int actorKind) {
		if ((actorKind >= 5 && actorKind <= 12) || actorKind == 2)
			return true;
		return false;
	}

	public static boolean isSolidTile(int tile) {
		if (tile > 0 && tile <= 3)
			return true;
		return false;
	}

	private static void resolveHardLanding() {
		// Callers reach this only once the fall speed is at least hardLandingSpeed. At or above
		// thresholds[0] energy drops to zero and the player enters state 44, otherwise it lands
		// into state 7; with both values at their default of 30 the state 7 branch needs
		// hardLandingSpeed lowered below 30.
		if (player.velY >= thresholds[0]) {
			setEnergy(0);
			player.setState(44, true);
		} else
			player.setState(7, true);
	}

	private static void setEnergy(int value) {
		energy = value;
	}

	private void nudge(int dx, int dy) {
		// Shifts the targetBox with the position so the actor's area stays aligned with it.
		posX += dx;
		posY += dy;
		targetBox[0] += dx;
		targetBox[2] += dx;
		targetBox[1] += dy;
		targetBox[3] += dy;
	}

	private void dispatchKind() {
		// syncWithMount() runs before the kind routine so an auto-scroll hold on this slot is
		// applied first; kinds with no case here have no per-tick behaviour.
		syncWithMount();
		switch (kind) {
			case 0 :
				checkCinemaTrigger();
				return;
			case 1 :
				updatePlayerState();
				return;
			case 2 :
				moveToTarget();
				return;
			case 3 :
				applyContactDamage();
				return;
			case 5 :
			case 6 :
			case 7 :
			case 9 :
			case 11 :
				updateWalking();
				return;
			case 8 :
			case 10 :
			case 12 :
			case 19 :
			case 25 :
				applyContactDamage();
				return;
			case 14 :
				updatePatrol();
				return;
			case 20 :
				updateMounting();
				return;
			case 22 :
				updateLatched();
				return;
			case 23 :
				checkInteract();
				return;
			case 24 :
				checkCheckpoint();
				return;
			case 26 :
			case 27 :
				updateFalling();
				return;
			case 34 :
				updateClimb();
				return;
			case 37 :
				updateAttackCharge();
				return;
			case 29 :
				collectPickup();
				return;
		}
	}

	private void faceTowardX(int x) {
		setMirrored(posX < x);
	}

	/**
	 * Updates the AI state machine of kind 2.
	 */
	private void updateAiState() {
		// Runs from decideAction() when a kind 2 sequence ends, so its pendingAction writes pick
		// the next state. In state 0 at its target it may turn toward the player and queue state 5
		// with a target 15 px to the side and 15 px above the player, or 120 px away and 24 px up
		// once wounded.
		switch (state) {
			case 0 :
				if (posX == targetX && posY == targetY
						&& GfxUtil.randomInt(0, 1) == 0) {
					faceTowardX(player.posX);
					pendingAction = 5;
					int dxOff = player.posX > posX ? -15 : 15;
					targetX = player.posX + dxOff;
					targetY = player.posY - 15;
					if (health < maxHealth) {
						int farOff = player.posX > posX ? -120 : 120;
						targetX = player.posX + farOff;
						targetY = player.posY - 24;
						return;
					}
				}
				return;
			case 1 :
				if (health < maxHealth) {
					pendingAction = 6;
					// The shot spawns shotOffsetX toward the facing side and shotOffsetY above the
					// origin.
					int sideOff = (isMirrored()) ? shotOffsetX : -shotOffsetX;
					GameCanvas.createSprite(3, 0, posX + sideOff,
							posY - shotOffsetY, isMirrored(), 0);
				}
				return;
			case 3 :
				if (health <= 0) {
					dead = true;
					GamePlay.cinemaChangePending = true;
					// On death the actor is marked dead, a cinema change is queued through
					// GamePlay and sceneId is set to -1.
					GamePlay.pendingId = 0x0D;
					GamePlay.sceneId = -1;
					return;
				}
				return;
			case 4 :
				if (posX == targetX && posY == targetY)
					pendingAction = 0;
				return;
			case 5 :
				return;
			case 6 :
			case 7 :
				int sideOff = (isMirrored()) ? shotOffsetX : -shotOffsetX;
				GameCanvas.createSprite(3, 0, posX + sideOff,
						posY - shotOffsetY, isMirrored(), 0);
				return;
			case 8 : {
				targetX = player.posX + GfxUtil.randomInt(-GameCanvas.centerX,
						GameCanvas.centerX);
				targetY = player.posY - GameCanvas.screenHeight / 2;
				faceTowardX(targetX);
				setState(0, false);
				return;
			}
		}
	}

	private void moveToTarget() {
		applyContactDamage();
		switch (state) {
			case 0 :
			case 4 :
				// States 0 and 4 ease toward the target each tick; state 5 does the same and, once
				// both axes match it exactly, turns toward the player and enters state 1.
				posX = GfxUtil.moveTowards(posX, targetX, 2, 6, 15);
				posY = GfxUtil.moveTowards(posY, targetY, 2, 6, 15);
				break;
			case 5 :
				posX = GfxUtil.moveTowards(posX, targetX, 2, 6, 15);
				posY = GfxUtil.moveTowards(posY, targetY, 2, 6, 15);
				if (posX == targetX && posY == targetY) {
					faceTowardX(player.posX);
					setState(1, false);
				}
				break;
		}
		if (state != 6 && state != 2) {
			// Outside states 2 and 6 the countdown reaches zero after 105 ticks; then a new target
			// within centerX on either side of the player and half a screen above it is picked and
			// state 4 begins.
			--idleTimer;
			if (idleTimer == 0) {
				targetX = player.posX + GfxUtil.randomInt(-GameCanvas.centerX,
						GameCanvas.centerX);
				targetY = player.posY - GameCanvas.screenHeight / 2;
				faceTowardX(targetX);
				setState(4, false);
				idleTimer = 105;
			}
		}
	}

	private void checkCinemaTrigger() {
		// Compares the player's byteBox from its own last physics step with this actor's; on
		// overlap the trigger removes itself and queues the cinema whose id is the low byte of
		// params[0..1].
		if (boxesOverlap(player.posX, player.posY, player.byteBox, posX, posY,
				byteBox)) {
			dead = true;
			GamePlay.cinemaChangePending = true;
			GamePlay.pendingId = (byte) readShort(0);
		}
	}

	private void checkCheckpoint() {
		if (boxesOverlap(player.posX, player.posY, player.byteBox, posX, posY,
				byteBox)) {
			if (energy > 0) {
				if (player.state == 7 || player.state == 11
						|| player.state == 40 || player.state == 23) {
					// Only player states 7, 11, 40 and 23 with energy left activate it; progress
					// is saved only on the change into state 2, so standing on it does not save
					// each tick, and stepping off returns it to state 0.
					if (state != 2)
						GamePlay.saveProgress();
					setState(2, false);
				}
			}
		} else {
			setState(0, false);
		}
	}

	private void collectPickup() {
		if (boxesOverlap(player.posX, player.posY, player.byteBox, posX, posY,
				byteBox)) {
			dead = true;
			// Even states raise a stat's maximum and bar level before refilling, odd states only
			// refill; every pickup also spawns a label at its bar and a kind 48 sprite at its own
			// position.
			switch (state) {
				case 0 :
					// The test uses <=, so at a level equal to statBarMaxOffset the maximum still
					// grows while the level gains 0.
					if (energyLevel <= GamePlay.statBarMaxOffset) {
						maxEnergy += 400;
						// The level gains at most 8 and never passes GamePlay.statBarMaxOffset, so
						// level 20 with limit 24 gains 4.
						energyLevel += Math.min(GamePlay.statBarMaxOffset - energyLevel, 8);
					}
					energy = maxEnergy;
					// Label x is 48 plus the bar level plus GamePlay.statBarX; spawnLabel() places
					// row 0 at y 10.
					spawnLabel(48 + energyLevel + GamePlay.statBarX, 0);
					break;
				case 1 :
					energy = maxEnergy;
					spawnLabel(48 + energyLevel + GamePlay.statBarX, 0);
					break;
				case 2 :
					if (ammoLevel <= GamePlay.statBarMaxOffset) {
						maxAmmo += 10;
						ammoLevel += Math.min(GamePlay.statBarMaxOffset - ammoLevel, 8);
					}
					ammo = maxAmmo;
					spawnLabel(48 + ammoLevel + GamePlay.statBarX, 1);
					break;
				case 3 :
					ammo = maxAmmo;
					spawnLabel(48 + ammoLevel + GamePlay.statBarX, 1);
					break;
				case 4 :
					if (chargeLevel <= GamePlay.statBarMaxOffset) {
						maxCharge += 30;
						chargeLevel += Math.min(GamePlay.statBarMaxOffset - chargeLevel, 8);
					}
					charge = maxCharge;
					spawnLabel(55 + chargeLevel + GamePlay.statBarX2, 2);
					break;
				case 5 :
					charge = maxCharge;
					spawnLabel(55 + chargeLevel + GamePlay.statBarX2, 2);
					break;
			}
			GameCanvas.createSprite(48, 0, posX, posY, isMirrored(), 0);
		}
	}

	private boolean rollRandomAction() {
		// Succeeds when GameCanvas.randomInt(100) is below 50 and the player is not in a protected
		// state.
		if (GameCanvas.randomInt(100) < 50 && isPlayerVulnerable()) {
			return true;
		}
		return false;
	}

	private void decideAction(int actorKind) {
		// Only kinds 2 and 5 to 12 get a decision; it runs once per finished sequence, before
		// advanceFrame() switches to pendingAction, so setting pendingAction here chooses the next
		// state.
		if (isWalkerKind(actorKind)) {
			switch (actorKind) {
				case 2 :
					updateAiState();
					return;
				case 8 :
					// Kind 8: state 1 ends in removal at zero health and state 2 makes no choice;
					// inside its targetBox it faces the player, may queue state 3 or 4 from state
					// 0, and at the end of states 3 to 6 spawns another kind 8 sprite 1 px lower.
					if (state == 1) {
						if (health <= 0)
							dead = true;
						return;
					}
					if (state == 2)
						return;
					if (rectOverlapsActor(targetBox, player, 0)) {
						setMirrored(player.posX > posX);
						if (state == 0) {
							if (GfxUtil.randomInt(0, 1) == 0 && GfxUtil
									.randomInt(0, 1) == 0 && isPlayerVulnerable()) {
								if (GfxUtil.randomInt(0, 5) <= 1)
									pendingAction = 3;
								else
									pendingAction = 4;
								return;
							}
						} else if (state >= 3 && state <= 6) {
							GameCanvas.createSprite(8, 2, posX, posY + 1,
									isMirrored(), 0);
							return;
						}
					} else {
						if (GfxUtil.randomInt(0, 1) == 0) {
							setMirrored(!isMirrored());
							return;
						}
					}
					return;
				case 9 :
					if (state == 3) {
						pendingAction = 4;
						if (health <= 0)
							dead = true;
						GamePlay.fadeOutDone = true;
						return;
					} else if (state == 6) {
						if (rectOverlapsActor(targetBox, player, 0)) {
							if (GamePlay.fadeOutDone) {
								// With GamePlay.fadeOutDone set, kind 9 reappears two cells from
								// the player on the side the player's facing flag points to,
								// turned back toward the player, and clears the flag.
								int dxFix = player.isMirrored()
										? 2 * TileMap.cellWidth : -2
												* TileMap.cellWidth;
								posX = player.posX + dxFix;
								setMirrored(!player.isMirrored());
								GamePlay.fadeOutDone = false;
							}
							pendingAction = 5;
							return;
						}
					} else if (rectOverlapsActor(targetBox, player, 0)) {
						setMirrored(player.posX > posX);
						if (isNearPlayer()) {
							if (rollRandomAction()) {
								pendingAction = 2;
								return;
							}
						} else {
							pendingAction = 1;
							return;
						}
					} else if (state != 4) {
						pendingAction = 4;
						return;
					}
					return;
				case 10 :
					if (state == 3) {
						if (health <= 0) {
							dead = true;
							return;
						}
						return;
					}
					if (state == 5) {
						if (rectOverlapsActor(targetBox, player, 0)) {
							pendingAction = 1;
							return;
						}
					} else if (state != 4) {
						if (rectOverlapsActor(targetBox, player, 0)) {
							setMirrored(player.posX > posX);
							if (state == 0) {
								if (GfxUtil.randomInt(0, 1) == 0 && isNearPlayer()
										&& isPlayerVulnerable()) {
									pendingAction = 2;
									return;
								}
							} else if (state == 2) {
								GameCanvas.createSprite(10, 4, posX, posY + 1,
										isMirrored(), 0);
								return;
							}
						}
					}
					return;
				case 12 :
					if (state == 3) {
						if (health <= 0)
							dead = true;
					} else if (rectOverlapsActor(targetBox, player, 0)) {
						setMirrored(player.posX > posX);
						if (rollRandomAction())
							pendingAction = 2;
					}
					return;
				default :
					// Kinds 5, 6, 7 and 11: inside the targetBox they face the player and, when
					// near, may queue state 2 (kind 11 picks 2 or 4); when not near they queue
					// state 1.
					if (state == 3) {
						if (health <= 0)
							dead = true;
						return;
					}
					if (rectOverlapsActor(targetBox, player, 0)) {
						setMirrored(player.posX > posX);
						if (isNearPlayer()) {
							if (rollRandomAction()) {
								if (actorKind == 11) {
									if (GfxUtil.randomInt(0, 1) == 0) {
										pendingAction = 2;
										return;
									}
									pendingAction = 4;
									return;
								}
								pendingAction = 2;
								return;
							}
						} else {
							pendingAction = 1;
							return;
						}
					} else if (state == 1 || state == 0) {
						if (GfxUtil.randomInt(0, 1) == 0)
							setMirrored(!isMirrored());
						// Outside the area, actors in state 0 or 1 may turn around and queue a
						// random state 0 or 1.
						pendingAction = GfxUtil.randomInt(0, 1);
					}
					return;
			}
		}
	}

	private void updateWalking() {
		switch (state) {
			case 1 :
				if (isMirrored()) {
					// Turns back one tile before either side of targetBox; forcing setState(1)
					// reloads the table velocity, which applyStateParams() negates for the new
					// facing.
					if (posX + TileMap.tileWidth > targetBox[2]) {
						setMirrored(false);
						setState(1, true);
					}
				} else if (posX - TileMap.tileWidth < targetBox[0]) {
					setMirrored(true);
					setState(1, true);
				}
				// Stops walking once within isNearPlayer() range.
				if (isNearPlayer()) {
					setState(0, false);
				}
				break;
		}
		applyContactDamage();
	}

	private void applyContactDamage() {
		// First half: this actor loses health when its byteBox overlaps the player's frame box,
		// except kinds 25 and 19. Damage and the kind 45 impact sprite's impactState depend on the
		// player's state, 100 by default.
		if (kind != 25 && kind != 19 && collidesWith(player)) {
			int impactState = 0;
			int dmg = 100;
			if (player.state == 31) {
				dmg = 200;
				impactState = 1;
			} else if (player.state == 32) {
				impactState = 2;
				dmg = 400;
				TileMap.startShake(3);
			} else if (player.state == 24 || player.state == 35) {
				dmg = 150;
				impactState = 1;
			} else if (player.state == 36) {
				dmg = 2000;
				TileMap.startShake(3);
				impactState = 2;
			}
			if (kind == 2) {
				targetX = player.posX + GfxUtil.randomInt(-GameCanvas.centerX,
						GameCanvas.centerX);
				targetY = player.posY - GameCanvas.screenHeight / 2;
				faceTowardX(targetX);
				setState(0, false);
			}
			int hitState = 3;
			if (kind == 8)
				hitState = 1;
			// Health does not drop below zero: with 150 health a 200 hit leaves 0, which spawns a
			// kind 13 sprite facing opposite the player.
			health -= Math.min(health, dmg);
			if (health <= 0)
				GameCanvas.createSprite(13, 0, posX, posY + 5, !player
						.isMirrored(), 0);
			// The impact sprite sits at the centre of this actor's byteBox, and state 3 (state 1
			// for kind 8) is set even for hits that did not kill.
			GameCanvas.createSprite(45, impactState, posX
					+ (byteBox[0] + byteBox[2]) / 2, posY
					+ (byteBox[1] + byteBox[3]) / 2, false, 0);
			setState(hitState, false);
			if (player.state >= 30 && player.state <= 32)
				GamePlay.endingShown = true;
		}
		// Second half: the player is hurt when its byteBox overlaps this actor's frame box. Some
		// kinds react here by removal or a state change, and hurt defaults to 100.
		if (player.collidesWith(this)) {
			int hurt = 100;
			if (kind == 8 && state == 2)
				dead = true;
			else if (kind == 3)
				hurt = 8;
			else if (kind == 10 && state == 4)
				dead = true;
			else if (kind == 26 || kind == 27) {
				if (state == 0 || state == 5)
					setState(6, false);
				else
					setState(7, false);
				hurt = 300;
			} else if (kind == 25 && state == 1) {
				setState(2, false);
				hurt = 350;
			} else if (kind == 19) {
				hurt = 100;
			} else if (kind == 2 && state == 5) {
				hurt = 150;
				targetX = player.posX + GfxUtil.randomInt(-GameCanvas.centerX,
						GameCanvas.centerX);
				targetY = player.posY - GameCanvas.screenHeight / 2;
				faceTowardX(targetX);
				setState(0, false);
			}
			if (energy > 0) {
				// With energy left, a hit drops the player out of states 22, 13, 15-18, 47, 49 and
				// 50 by its box height plus 25 px into a fall, turns states 23, 24, 40, 34 and 1
				// into 34, and any other state into 21.
				if (player.state == 22 || player.state == 13
						|| player.state == 15 || player.state == 16
						|| player.state == 17 || player.state == 18
						|| player.state == 18 || player.state == 47
						|| player.state == 49 || player.state == 50) {
					player.posY += Math.abs(player.hitBox[3] - player.hitBox[1]) + 25;
					player.setState(6, true);
					player.velX = 0;
				} else if (player.state == 23 || player.state == 24
						|| player.state == 40 || player.state == 34
						|| player.state == 1) {
					player.setState(34, false);
				} else {
					player.setState(21, false);
				}
			}
			// These per-kind values replace any set above, so kind 10 deals 200 and kind 8 deals
			// 75 whatever their state; energy then drops by hurt but not below zero.
			if (kind == 5)
				hurt = 150;
			else if (kind == 6)
				hurt = 300;
			else if (kind == 9)
				hurt = 250;
			else if (kind == 10)
				hurt = 200;
			else if (kind == 11)
				hurt = 400;
			else if (kind == 12)
				hurt = 350;
			else if (kind == 7)
				hurt = 300;
			else if (kind == 8)
				hurt = 75;
			energy -= Math.min(energy, hurt);
		}
	}

	private boolean isNearPlayer() {
		int range = 1;
		if (kind == 6 || kind == 9)
			range = 2;
		else if (kind == 10)
			range = 20;
		else if (kind == 8 || kind == 11)
			range = 4;
		// Near means the gap between facing box edges is at most 5 px times range and the origins
		// differ by at most 8 px vertically; kind 10 reaches 100 px. Overlapping boxes give a
		// negative gap and count as near.
		if (horizontalGap() <= 5 * range && verticalGap() <= 8)
			return true;
		return false;
	}

	private void checkInteract() {
		if (state == 0 && rectOverlapsActor(targetBox, player, 0)) {
			// Starts only from state 0 with the player inside targetBox and key code 4 just
			// pressed; the end of this kind's state 2 is handled in advanceFrame().
			if (GameCanvas.isKeyPressed(4)) {
				setState(1, false);
			}
		}
	}

	private static boolean isPlayerVulnerable() {
		// Player states 21, 42, 44 and 51 are protected from new attacks and contact charges.
		if (player.state == 21 || player.state == 42 || player.state == 44
				|| player.state == 51)
			return false;
		return true;
	}

	private void updateAttackCharge() {
		// Kind 37 charges the player each tick its origin is inside targetBox unless protected: a
		// fall at hardLandingSpeed or more zeroes energy into state 44, otherwise energy drops by
		// a scene-based cost and the player enters state 21, which protects it from further
		// charges.
		if (isPlayerVulnerable() && rectOverlapsActor(targetBox, player, 0)) {
			if (player.velY >= hardLandingSpeed) {
				setEnergy(0);
				player.setState(44, true);
			} else {
				int cost;
				// Scenes 0-5 cost 250, 6-8 cost 300, 9-11 cost 350, and any other id, including
				// -1, costs 400; sceneId 7 costs 300.
				if ((GamePlay.sceneId >= 0) && (GamePlay.sceneId <= 5))
					cost = 250;
				else if ((GamePlay.sceneId >= 6) && (GamePlay.sceneId <= 8))
					cost = 300;
				else if ((GamePlay.sceneId >= 9) && (GamePlay.sceneId <= 11))
					cost = 350;
				else
					cost = 400;
				energy -= Math.min(energy, cost);
				player.setState(21, false);
			}
		}
	}

	private void updateFalling() {
		switch (state) {
			case 0 :
			case 5 :
				// States 0 and 5 alternate at the targetBox top and bottom: moving down past the
				// bottom selects state 0, moving up past the top selects state 5, and each change
				// reloads that state's table velocity.
				if (velY > 0) {
					if (posY > targetBox[3])
						setState(0, false);
				} else if (posY < targetBox[1]) {
					setState(5, false);
				}
				break;
			case 1 :
				// State 1 turns into state 2 within 2 px of the map's bottom.
				if (posY > TileMap.mapPixelHeight - 2) {
					setState(2, false);
				}
				break;
		}
		applyContactDamage();
	}

	private void updateMounting() {
		Actor mount;
		// Kind 20 mounts when in state 0 and touching the first kind 34 actor found from the
		// highest sprite index; the player is set to state 7.
		if (state == 0 && (mount = findActorByKind(34)) != null
				&& collidesWith(mount)) {
			setState(1, true);
			player.setState(7, true);
			mountVehicle();
		}
	}

	private void mountVehicle() {
		// params[0..1] give the vehicle's slot and state, params[2..3] a rider's slot and state;
		// -1 skips loading. Auto-scroll starts even without a vehicle, and loaded actors get
		// flags[3] so they keep updating off-screen.
		TileMap.scrollActorSlot = params[0];
		TileMap.scrollActorState = params[1];
		TileMap.autoScroll = true;
		if (TileMap.scrollActorSlot != -1) {
			Actor vehicle = GameCanvas.loadSprite(TileMap.scrollActorSlot);
			vehicle.flags[3] = true;
			TileMap.setFocus(vehicle, true);
		}
		byte riderSlot = params[2];
		byte riderState = params[3];
		if (riderSlot != -1) {
			Actor rider = GameCanvas.loadSprite(riderSlot);
			rider.flags[3] = true;
			rider.setState(riderState, false);
		}
	}

	private void updateClimb() {
		switch (state) {
			case 0 :
				if (rectOverlapsActor(targetBox, player, 0))
					setState(1, false);
				return;
			case 2 :
			case 4 :
			case 5 :
				if (!rectOverlapsActor(targetBox, player, 0))
					setState(3, false);
				// While the player is in state 19 or 20 its velocity is zeroed; a type 2 or solid
				// cell within 18 px to the left or right picks state 4 or 5 from the player's
				// state and facing, and otherwise the actor goes to state 2.
				if (player.state == 19 || player.state == 20) {
					player.velX = 0;
					if (probeTile(0, 3, -18, 0) == 2 || isSolidTile(probeTile(0,
							1, -18, 0))) {
						if (player.hasFacingFlag() && player.state != 20) {
							setMirrored(true);
							setState(4, false);
						} else if (!player.hasFacingFlag() && player.state != 19) {
							setMirrored(true);
							setState(5, false);
						}
					} else if (probeTile(2, 3, 18, 0) == 2 || isSolidTile(probeTile(
							2, 1, 18, 0))) {
						if (player.hasFacingFlag() && player.state != 19) {
							setMirrored(false);
							setState(5, false);
						} else if (!player.hasFacingFlag() && player.state != 20) {
							setMirrored(false);
							setState(4, false);
						}
					} else if (player.state == 19)
						setState(2, false);
					else
						setState(2, false);
					// A blocking cell within 16 px on the left moves this actor and its targetBox
					// 1 px right and puts an unmirrored player's right edge against this actor's
					// left edge; the right side is the mirror case. Otherwise it moves with the
					// player's velocity, set to ±3 by state and facing.
					if (probeTile(0, 3, -16, 0) == 2 || isSolidTile(probeTile(0,
							1, -16, 0))) {
						player.posX = player.posX + 1;
						posX++;
						targetBox[0] = (short) (targetBox[0] + 1);
						targetBox[2] = (short) (targetBox[2] + 1);
						if (!player.isMirrored())
							player.posX = posX + hitBox[0] - player.hitBox[2];
						return;
					} else if (probeTile(2, 3, 16, 0) == 2 || isSolidTile(
							probeTile(2, 1, 16, 0))) {
						player.posX = player.posX - 1;
						posX--;
						targetBox[0] = (short) (targetBox[0] - 1);
						targetBox[2] = (short) (targetBox[2] - 1);
						if (player.isMirrored())
							player.posX = posX + hitBox[2] - player.hitBox[0];
						return;
					} else {
						if (player.state == 19)
							player.velX = player.isMirrored() ? -3 : 3;
						else if (player.state == 20)
							player.velX = player.isMirrored() ? 3 : -3;
						posX += player.velX;
						targetBox[0] += player.velX;
						targetBox[2] += player.velX;
						return;
					}
				}
				if (player.state == 48 && rectOverlapsActor(targetBox, player, 0)
						&& state != 2)
					setState(1, false);
				return;

		}
	}

	private void syncWithMount() {
		// While auto-scrolling and before the camera moves, the actor in slot scrollActorSlot is
		// held in state scrollActorState.
		if (TileMap.autoScroll && !TileMap.cameraMoved && slot == TileMap.scrollActorSlot) {
			setState(TileMap.scrollActorState, false);
		}
	}

	private void updateLatched() {
		// mountVehicle() runs only on the first touch, since the actor stays in state 1
		// afterwards.
		if (collidesWith(player)) {
			if (state != 1)
				mountVehicle();
			setState(1, false);
		}
	}

	private void updatePatrol() {
		switch (state) {
			case 0 : {
				// The patrol axis follows the longer side of this slot's scene bounds; the actor
				// moves 2 px a tick in its facing direction and turns when it passes a bound. Only
				// horizontal runs carry the player here; on vertical runs findLandingKind() keeps
				// the player on top.
				int minX = world.getSceneX(slot);
				int minY = world.getSceneY(slot);
				int maxX = world.getSceneRight(slot);
				int maxY = world.getSceneBottom(slot);
				int step = 2;
				if (!isMirrored())
					step = -2;
				if (maxX - minX > maxY - minY) {
					// The player counts as riding when a point 4 px below its origin lies within 2
					// px of this platform's hit box.
					if (overlapsPoint(player.posX, player.posY + 4, this, 2)) {
						player.posX += step;
					}
					posX += step;
					if (posX < world.getSceneX(slot) || posX > world
							.getSceneRight(slot)) {
						setMirrored(!isMirrored());
						return;
					}
				} else {
					posY += step;
					if (posY < world.getSceneY(slot) || posY > world
							.getSceneBottom(slot)) {
						setMirrored(!isMirrored());
						return;
					}
				}
				break;
			}
			case 2 :
			case 3 :
				if (!overlapsPoint(player.posX, player.posY + 4, this, 2)) {
					setState(1, true);
				}
				break;

		}
	}

	private static boolean isOverPlatform() {
		// Same riding test as updatePatrol(), applied to every kind 14 actor.
		Actor other;
		for (int idx = GameCanvas.spriteCount - 1; idx >= 0; idx--) {
			other = GameCanvas.sprites[idx];
			if (other.kind == 14) {
				if (overlapsPoint(player.posX, player.posY + 4, other, 2))
					return true;
			}
		}
		return false;
	}

	private int horizontalGap() {
		// Signed gap between facing edges: player at x 120 with hitBox[0] = -10 and this actor at
		// x 80 with hitBox[2] = 10 gives 110 - 90 = 20; overlapping boxes give a negative value.
		if (player.posX > posX)
			return player.posX + player.hitBox[0] - (posX + hitBox[2]);
		return posX + hitBox[0] - (player.posX + player.hitBox[2]);
	}

	private int verticalGap() {
		return Math.abs(player.posY - posY);
	}

	/**
	 * Turns a facing-relative x offset into a world offset: 8 becomes -8 when mirrored.
	 */
	private int mirrorForFacing(int dx) {
		if (isMirrored())
			return -dx;
		return dx;
	}

	private void updatePlayerState() {
		// Charge drains by 1 each tick while fading, and reaching 0 ends the fade; otherwise it
		// regains 1 on every third tick up to maxCharge, spawning the charge label while it is one
		// point short of full.
		if (!GamePlay.showOverlay) {
			if (GamePlay.fadingOut) {
				charge -= Math.min(charge, 1);
				if (charge == 0)
					GamePlay.fadingOut = false;
			} else {
				if (maxCharge - charge == 1)
					spawnLabel(55 + chargeLevel + GamePlay.statBarX2, 2);
				charge += Math.min(maxCharge - charge, (tick % 3 == 0) ? 1 : 0);
			}
		}
		// Kind 21 actors are pinned 1 px above the player's origin each tick.
		for (int idx = GameCanvas.spriteCount - 1; idx >= 0; idx--) {
			Actor other = GameCanvas.sprites[idx];
			if (other.kind == 21) {
				other.posX = player.posX;
				other.posY = player.posY - 1;
			}
		}
		// landingKind is the kind of a 14 or 34 actor under the player, found by
		// findLandingKind(), which has already placed the player on its top.
		int landingKind = findLandingKind();
		if (velY > 0 || landingKind >= 0) {
			tileBelow = TileMap.readCellType(posX, posY);
			if (landingKind >= 0) {
				if (velY >= hardLandingSpeed)
					resolveHardLanding();
				else if (state == 6 || state == 46)
					setState(5, true);
			} else if (!isSolidTile(tileBelow)) {
				if (state != 6 && state != 46 && state != 47 && state != 25 && state != 19 && state != 20 && state != 48) {
					// In state 11 or 23, a type 2 cell 8 px behind the facing, open space two and
					// three rows below and no platform under the player turn it around, place it
					// 20 px from that cell's boundary and 28 px below the row top, in state 28.
					if ((state == 11 || state == 23)
							&& TileMap.readCellType(posX
									- (mirrorForFacing(8)), posY) == 2
							&& !isSolidTile(TileMap.readCellType(posX, posY
									+ TileMap.cellHeight * 2))
							&& !isSolidTile(TileMap.readCellType(posX, posY
									+ TileMap.cellHeight * 3))
							&& !isOverPlatform()) {
						int sideDelta = mirrorForFacing(-8);
						int rowTop = (posY / TileMap.cellWidth)
								* TileMap.cellWidth;
						int cellEdgeX;
						if (isMirrored())
							cellEdgeX = ((posX + sideDelta) / TileMap.cellWidth)
									* TileMap.cellWidth;
						else
							cellEdgeX = ((posX + sideDelta) / TileMap.cellWidth
									+ 1) * TileMap.cellWidth;
						setMirrored(!isMirrored());
						posX = cellEdgeX - (mirrorForFacing(20));
						posY = rowTop + 28;
						setState(28, true);
					} else if (state == 45) {
						setState(46, true);
					} else {
						if (state == 0)
							setState(6, true);
						else {
							setState(6, true);
							player.velX = 0;
						}
					}
					// Starting a fall also removes a kind 21 actor.
					removeProjectile();
				}
			} else if (isSolidTile(tileBelow)) {
				// Landing snaps the origin to the middle of its cell row (with cellHeight 16, posY
				// 37 becomes 40) and moves up one more row if the cell above is solid too.
				posY = (posY / TileMap.cellHeight) * TileMap.cellHeight
								+ (TileMap.cellHeight >> 1);
				if (isSolidTile(TileMap.readCellType(posX, posY
								- TileMap.cellHeight))) {
					posY -= TileMap.cellHeight;
				}
				if (velY >= hardLandingSpeed)
					resolveHardLanding();
				else if (state == 6)
					setState(4, true);
				else if (state == 46)
					setState(5, true);
			}
		}
		// Airborne states 3, 6, 45 and 46 probe 8 px beyond the leading hit box edge and 8 px
		// below its top.
		if (state == 3 || state == 6 || state == 45 || state == 46) {
			probeXIndex = isMirrored() ? 0 : 2;
			probeYIndex = 1;
			probeDx = mirrorForFacing(8);
			probeDy = 8;
			// A type 2 cell there while not rising, with no solid cell a row plus 4 px below the
			// origin, aligns the player to that cell's corner and enters state 22.
			if (probeTile(probeXIndex, probeYIndex, probeDx, probeDy) == 2
					&& velY >= 0) {
				if (!isSolidTile(TileMap.readCellType(posX, posY
								+ TileMap.cellHeight + 4))) {
					posX = ((posX + hitBox[probeXIndex] + probeDx) / TileMap
							.cellWidth)
							* TileMap.cellWidth;
					if (isMirrored())
						posX += TileMap.cellWidth - 1;
					posY = ((posY + hitBox[probeYIndex] + probeDy) / TileMap
							.cellHeight)
							* TileMap.cellHeight;
					setState(22, true);
				}
			} else if (probeTile(probeXIndex, -1, probeDx, 0) == 3
					&& velY >= 0 && energy > 0
					&& GameCanvas.isKeyPressed(64)) {
				// A type 3 cell beside the leading edge at origin height, with energy left and key
				// code 64 pressed while not rising, enters state 10; the return skips the
				// remaining checks this tick.
				setState(10, true);
				return;
			}
			// Touching a kind 15 or 17 actor places the player 2 px below its top edge in state
			// 50.
			for (int idx = GameCanvas.spriteCount - 1; idx >= 0; idx--) {
				Actor other = GameCanvas.sprites[idx];
				if (other.kind == 15
						&& other.overlapsHitBox(player, 0)) {
					posY = other.posY + other.hitBox[1] + 2;
					setState(50, true);
					break;
				}
				if (other.kind == 17 && other.overlapsHitBox(player, 0)) {
					posY = other.posY + other.hitBox[1] + 2;
					setState(50, true);
					break;
				}
			}
			// A type 8 cell 24 or 40 px above the origin aligns the player within its column (near
			// the right side when the cell under it is type 15) and enters state 25; otherwise,
			// with energy left, the player tries to grab a vine.
			if (player.probeTile(-1, -1, 0, -40) == 8
					|| player.probeTile(-1, -1, 0, -24) == 8) {
				int off = halfTileSize + 2;
				if (player.probeTile(-1, probeYIndex, 0, 4) == 15) {
					player.setMirrored(true);
					off = (halfTileSize >> 1) + 1;
					posX = ((posX / TileMap.cellWidth) + 1) * TileMap.cellWidth
							- off;
				} else {
					player.setMirrored(false);
					posX = (posX / TileMap.cellWidth) * TileMap.cellWidth
							+ (off);
				}
				posY = (((posY + hitBox[probeYIndex]) + 4) / TileMap.cellHeight)
								* TileMap.cellHeight + off;
				setState(25, false);
			} else if (energy > 0) {
				int handX = posX + hitBox[probeXIndex], handY = posY
						+ hitBox[probeYIndex];
				// activeId is cleared first so that a failed search leaves no vine grabbed. Vines
				// are indexed in GamePlay.vines; out-of-view ones are skipped, and each is tried
				// at the hand point and then at the origin.
				Vine.activeId = -1;
				for (int vi = 0; vi < GamePlay.vineCount; vi++) {
					if (GamePlay.vines[vi].isOutOfView())
						continue;
					if (GamePlay.vines[vi].tryGrab(handX, handY)
							|| GamePlay.vines[vi].tryGrab(posX, posY)) {
						posX = handX;
						posY = handY;
						Vine.activeId = vi;
						GamePlay.vines[vi].grabOffset = 0;
						int swingDir = (velX > 0) ? 3 : -3;
						setState(15, true);
						GamePlay.vines[vi].addSwing(swingDir);
						break;
					}
				}
			}
		} else if (state == 25) {
			// State 25 ends when the cell 4 px under the origin is neither type 8 nor type 15: the
			// player drops by its box height plus 10 and falls with velY 6.
			tileBelow = player.probeTile(-1, -1, 0, 4);
			if (tileBelow != 8 && tileBelow != 15) {
				player.posY += Math.abs(player.hitBox[3] - player.hitBox[1]) + 10;
				player.velY = 6;
				setState(6, true);
			}
		}
		// A type 6 cell one row above the player's bottom edge, or 4 px right of the origin at its
		// top edge, queues a change to the next scene id.
		if (player.probeTile(-1, 3, 0, -TileMap.cellHeight) == 6
				|| player.probeTile(-1, 1, 4, 0) == 6) {
			GamePlay.levelChangePending = true;
			GamePlay.pendingId = (byte) (GamePlay.sceneId + 1);
		}
		// Rising states turn into states 6 and 46 once velY is no longer negative.
		if (state == 3) {
			if (velY >= 0)
				setState(6, true);
		} else if (state == 45) {
			if (velY >= 0)
				setState(46, true);
		}
		// In state 13 a type 2 cell half a tile beyond the leading edge and below the origin moves
		// the player half a tile forward into state 9; in state 11 a type 2 cell two rows above
		// the origin ahead switches to state 8.
		if (state == 13) {
			probeXIndex = isMirrored() ? 0 : 2;
			probeYIndex = -1;
			probeDx = mirrorForFacing(TileMap.tileWidth >> 1);
			probeDy = TileMap.tileWidth >> 1;
			if (player.probeTile(probeXIndex, probeYIndex, probeDx, probeDy) == 2) {
				posX += (mirrorForFacing(TileMap.tileWidth >> 1));
				setState(9, true);
				return;
			}
		} else if (state == 11) {
			probeXIndex = isMirrored() ? 0 : 2;
			probeYIndex = -1;
			int sideProbe = mirrorForFacing(TileMap.tileWidth >> 1);
			if (player.probeTile(probeXIndex, probeYIndex, sideProbe,
					-(TileMap.cellHeight << 1)) == 2) {
				setState(8, true);
				return;
			}
		}
	}

	private static void spawnLabel(int x, int row) {
		// Spawns a kind 44 label at screen coordinates; rows 0, 1 and 2 put it at y 10, 21 and 32.
		GameCanvas.createSprite(44, 0, x, 10
				+ row * 11, false, 0);
	}

	private static int findLandingKind() {
		// Searches from the highest sprite index for a kind 14 or 34 actor whose hit box holds the
		// player's origin within 2 px, skipping the player's own slot and any case where the
		// player's cell is solid. The first match snaps the player onto its top and returns its
		// kind; -1 means none.
		int idx = GameCanvas.spriteCount - 1;
		Actor other;
		for (; idx >= 0; idx--) {
			if (idx == player.selfIndex)
				continue;
			other = GameCanvas.sprites[idx];
			if (!isFlyingKind(other))
				continue;
			if (isWalkerKind(other.kind))
				continue;
			if ((isSolidTile(TileMap.readCellType(player.posX,
					player.posY))))
				continue;
			if (!overlapsPoint(player.posX, player.posY, other, 2))
				continue;
			player.posY = other.posY + other.hitBox[1];
			// A falling player switches a kind 14 platform from state 4 to 5, or from state 1 to
			// 2.
			if ((other.kind == 14 && other.state == 4)
					|| (other.kind == 14 && other.state == 1)) {
				if (player.velY > 0) {
					if (other.state == 4)
						other.setState(5, true);
					else
						other.setState(2, true);
				}
			}
			return other.kind;
		}
		return -1;
	}

	private static Actor findActorByKind(int actorKind) {
		// Returns the match with the highest sprite index, or null.
		int idx = GameCanvas.spriteCount - 1;
		Actor other;
		for (; idx >= 0; idx--) {
			other = GameCanvas.sprites[idx];
			if (other.kind == actorKind)
				return other;
		}
		return null;
	}

	private void clampToEdge(boolean right) {
		// Only the player is kept 2 px inside the map's horizontal edges and stopped by solid
		// cells at the top or bottom of its leading edge. Moving right with posX 100, hitBox[2] 10
		// and cellWidth 16 gives edgeX 112, and a solid corner nudges by 112 - 12 - 2 - 100 = -2,
		// leaving edgeX at 110.
		int sideOff = right ? hitBox[2] + 2 : hitBox[0] - 2;
		int edgeX = posX + sideOff;
		if (kind == 1) {
			if (right && edgeX > TileMap.mapPixelWidth - 2)
				nudge(TileMap.mapPixelWidth - 2 - sideOff - posX, 0);
			else if (!right && edgeX < 2)
				nudge(2 - sideOff - posX, 0);
			topEdge = posY + hitBox[1];
			bottomEdge = posY + hitBox[3];
			cornerTileA = TileMap.getCellType(edgeX, topEdge);
			cornerTileB = TileMap.getCellType(edgeX, bottomEdge);
			int dir = right ? -2 : 2;
			if (isSolidTile(cornerTileA) || isSolidTile(cornerTileB)) {
				if (state == 0)
					setState(29, false);
				nudge(snapToTile(edgeX, !right) - sideOff + dir - posX, 0);
			}
		}
	}

	private void checkLedge(boolean down) {
		// Probes both bottom corners when falling, or the top edge when rising. The player only
		// uses the out-of-map check here; its landing is handled in updatePlayerState().
		footOffset = down ? 0 : hitBox[1];
		int footY = posY + footOffset;
		// When the player falls 20 px below the map, the retryCodes dialog opens and movement
		// stops.
		if (kind == 1 && down && footY > TileMap.mapPixelHeight
				+ 20 && !GamePlay.dialogOpen) {
			GamePlay.openDialog(GamePlay.retryCodes);
			velX = 0;
			velY = 0;
		}
		leftEdge = posX + hitBox[0];
		rightEdge = posX + hitBox[2];
		cornerTileA = TileMap.getCellType(rightEdge, footY);
		cornerTileB = TileMap.getCellType(leftEdge, footY);
		// Kinds 25, 26 and 27 in state 1 switch to state 2 on reaching a solid cell.
		if (isSolidTile(cornerTileA) || isSolidTile(cornerTileB)) {
			if (kind == 1) {
				return;
			} else if (kind == 26 || kind == 27) {
				if (state == 1) {
					setState(2, false);
					return;
				}
			} else if (kind == 25 && state == 1) {
				setState(2, false);
			}
		}
	}

	private void resolveCollisions(Actor ignore) {
		// Pushes this actor out of other sprites whose hit box it overlaps, from the highest
		// sprite index down. The player passes through kinds 15, 17 and 20 and, when in state 0,
		// is switched to state 29 by anything but kind 14.
		int idx = GameCanvas.spriteCount - 1;
		Actor cand;
		for (; idx >= 0; idx--) {
			if (idx != selfIndex) {
				cand = GameCanvas.sprites[idx];
			} else {
				continue;
			}
			if (cand == ignore) {
				continue;
			}
			if (kind == 1 && (cand.kind == 15 || cand.kind == 20 || cand.kind == 17)
					|| !overlapsHitBox(cand, 0)) {
				continue;
			}
			if (kind == 1 && cand.kind == 34 && player.state == 11) {
				if (player.posX > cand.posX) {
					if (player.isMirrored()) {
						player.setState(48, true);
					}
				} else {
					if (!player.isMirrored()) {
						player.setState(48, true);
					}
				}
			}
			if (kind == 1 && state == 0) {
				if (cand.kind != 14)
					setState(29, false);
			}
			int pushed = 0;
			// The side is chosen by direction of travel; a 20 px margin lets a deeper overlap
			// still resolve, and this actor's near edge is set flush with the other's. pushed
			// marks a falling player with the facing checked for that side.
			if (velX >= 0 && isLeftOf(cand, 20)) {
				posX = cand.posX + cand.hitBox[0] - hitBox[2];
				if (player.velY > 0 && kind == 1 && !player.isMirrored())
					pushed = 1;
			} else if (velX <= 0 && isRightOf(cand, 20)) {
				posX = cand.posX + cand.hitBox[2] - hitBox[0];
				if (player.velY > 0 && kind == 1 && player.isMirrored())
					pushed = 1;
			}
			// A falling player pushed against a kind 14 in state 0, 1 or 4, not standing on
			// anything, in a non-solid cell and with its top no more than 10 px below the
			// platform's top, grabs the platform edge in state 22.
			if (pushed != 0 && cand.kind == 14 && (cand.state == 4
					|| cand.state == 1 || cand.state == 0)) {
				if (findLandingKind() < 0
						&& player.posY + player.hitBox[1] <= cand.posY
										+ cand.hitBox[1] + 10 && !isSolidTile(TileMap
										.readCellType(player.posX, player.posY))) {
					probeXIndex = isMirrored() ? 0 : 2;
					probeYIndex = 1;
					probeDx = mirrorForFacing(6);
					probeDy = 6;
					posX = isMirrored() ? cand.posX + cand.hitBox[2]
							: cand.posX + cand.hitBox[0];
					posY = cand.posY + cand.hitBox[1];
					setState(22, true);
				}
			}
		}
	}

	private boolean isLeftOf(Actor other, int margin) {
		probeRight = posX + hitBox[2];
		otherLeft = other.posX + other.hitBox[0];
		myTop = posY + hitBox[1];
		myBottom = posY + hitBox[3];
		otherTop = other.posY + other.hitBox[1];
		otherBottom = other.posY + other.hitBox[3];
		// True when this right edge is at most margin past the other's left edge and the vertical
		// ranges overlap by more than 4 + velY at each end: with velY 6 and the other spanning
		// 100-140, this top must be above 130 and this bottom below 110.
		if (probeRight - otherLeft <= margin && myTop < otherBottom - 4
				- velY && myBottom > otherTop + 4 + velY) {
			return true;
		}
		return false;
	}

	private boolean isRightOf(Actor other, int margin) {
		probeLeft = posX + hitBox[0];
		otherRight = other.posX + other.hitBox[2];
		myTop = posY + hitBox[1];
		myBottom = posY + hitBox[3];
		otherTop = other.posY + other.hitBox[1];
		otherBottom = other.posY + other.hitBox[3];
		if (otherRight - probeLeft <= margin && myTop < otherBottom - 4
				- velY && myBottom > otherTop + 4 + velY) {
			return true;
		}
		return false;
	}

	private int probeTile(int xIndex, int yIndex, int dx, int dy) {
		// A negative index uses the origin on that axis, so probeTile(-1, -1, 0, 4) reads the cell
		// 4 px below the origin.
		short sx = xIndex >= 0 ? hitBox[xIndex] : 0;
		short sy = yIndex >= 0 ? hitBox[yIndex] : 0;
		return TileMap.getCellType(posX + sx + dx, posY + sy + dy);
	}

	/**
	 * Advances the sprite's current animation frame according to timing and
	 * state. Called once per sprite update. Handles looping, end-of-sequence
	 * events and the switch to the pending state.
	 */
	public final void advanceFrame() {
		// Non-player actors other than kind 42 animate only on one tick in three while fading out,
		// and the player's animation halts while GamePlay.playerStill is set.
		if (GamePlay.fadingOut && kind != 1 && tick % 3 < 2
				&& kind != 42) {
			return;
		}
		if (GamePlay.playerStill && kind == 1) {
			return;
		}
		// frameTime counts ticks on the current step and is compared with that step's duration,
		// stored after its frame id at frameSequences[state][2 * i + 1].
		frameTime++;
		if (state < 0 || sequenceIndex < 0) {
			return;
		}
		if (frameTime < frameData.frameSequences[state]
						[(sequenceIndex << 1) + 1]) {
			return;
		}
		sequenceIndex++;
		if (sequenceIndex > frameData.sequenceLengths[state] - 1) {
			// A finished sequence loops in place while an overlay shows, except for kind 42, so
			// pending transitions wait until it closes.
			if (GamePlay.showOverlay && kind != 42) {
				sequenceIndex = 0;
				frameTime = 0;
				frameIndex = frameData.getFrameId(state, sequenceIndex);
				return;
			}
			// A pendingAction one past the last row of frameSequences removes the actor instead of
			// switching state.
			if (pendingAction == frameData.frameSequences.length) {
				dead = true;
				return;
			}
			switch (kind) {
				case 1 : {
					switch (state) {
						case 10 :
							setMirrored(!isMirrored());
							break;
						case 21 :
						case 34 :
							if (energy > 0) {
								for (int idx = GameCanvas.spriteCount - 1; idx >= 0; idx--) {
									Actor other = GameCanvas.sprites[idx];
									if (other.kind == 37
											&& rectOverlapsActor(
											other.targetBox, player,
											0)) {
										player.posX = other.posX;
										player.posY = other.posY;
										break;
									}
								}
							} else
								pendingAction = 42;
							removeProjectile();
							break;
						case 30 :
						case 31 :
						case 32 :
							if (GamePlay.endingShown && GamePlay.creditsShown) {
								// Player states 30, 31 and 32 chain to the next one, 32 wrapping
								// back to 30, only when both ending flags are set; both flags are
								// cleared whenever one of these states ends, and entering 32
								// shakes the screen.
								player.pendingAction = ((player.state - 30)
										+ 1)
										% 3 + 30;
								if (player.pendingAction == 32)
									TileMap.startShake(3);
							}
							GamePlay.endingShown = false;
							GamePlay.creditsShown = false;
							break;
						case 35 :
							if (!GameCanvas.isKeyDown(0x100)) {
								player.pendingAction = 7;
								removeProjectile();
							}
							break;
						case 44 :
							// After state 44 the player continues to 37 if energy remains,
							// otherwise to 51, whose end opens the retryCodes dialog.
							if (energy > 0)
								pendingAction = 37;
							else
								pendingAction = 51;
							break;
						case 51 :
							if (!GamePlay.dialogOpen) {
								GamePlay.openDialog(GamePlay.retryCodes);
							}
							break;
					}
					// Ends of player states 8, 9 and 28 shift the player; for other states the
					// offsets are zero and nothing moves.
					applyEffectOffset(state);
					break;
				}
				case 23 : {
					if (state == 2) {
						// Kind 23 at the end of state 2 places its vehicle actor at its own
						// position, sets its unlock flag and removes itself.
						TileMap.scrollActorSlot = params[0];
						TileMap.scrollActorState = params[1];
						if (TileMap.scrollActorSlot != -1) {
							Actor vehicle = GameCanvas.loadSprite(TileMap.scrollActorSlot);
							vehicle.flags[3] = true;
							vehicle.posX = posX;
							vehicle.posY = posY;
						}
						if (params[2] != -1)
							GamePlay.unlockFlags[params[2]] = true;
						dead = true;
					}
					break;
				}
				case 25 : {
					switch (state) {
						case 3 :
							posY = targetBox[3] - 5;
							break;
					}
					break;
				}
				case 26 :
				case 27 : {
					switch (state) {
						case 6 :
							pendingAction = 8;
							break;
						case 7 :
							pendingAction = 3;
							posY = targetBox[1] - 5;
							break;
						case 3 :
						case 8 :
							posY = targetBox[1] - 5;
							break;
					}
					break;
				}
				case 42 : {
					if (state == 2) {
						GamePlay.dialogOpen = false;
						GamePlay.clearFrozen();
						// The kind 42 dialog actor acts on GamePlay.pendingAction (not this
						// actor's field) when its state 2 ends: changing or continuing the level,
						// closing the overlay, changing state or requesting exit.
						switch (GamePlay.pendingAction) {
							case 8 :
								if (GamePlay.maxLevel != GamePlay.sceneId) {
									world.game.changeLevel(GamePlay.sceneId);
								} else {
									world.game.continueGame();
									player.setState(7,
											true);
								}
								break;
							case 9 :
								GamePlay.closeOverlay();
								world.game.changeLevel(GamePlay.sceneId);
								if (GamePlay.sceneId == 0)
									try {
										world.loadCinema(0);
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								break;
							case 10 :
							case 14 :
							case 16 :
								world.game.changeState(4);
								GamePlay.closeOverlay();
								break;
							case 15 :
								GameCanvas.exitRequested = true;
						}
					}
					break;
				}
			}
			// Order matters: end effects may set pendingAction, decideAction() may replace it, and
			// only then does the forced setState() apply it, reloading velocity and the next
			// pendingAction from the table.
			decideAction(kind);
			// Auto-scroll ends once the driven actor finishes a sequence in scrollActorState, and the
			// camera returns to the player.
			if (TileMap.autoScroll && slot == TileMap.scrollActorSlot
					&& state == TileMap.scrollActorState) {
				TileMap.autoScroll = false;
				TileMap.setFocus(player, true);
			}
			setState(pendingAction, true);
			sequenceIndex = 0;
		}
		// Also reached after each ordinary step; frameTime restarts so the new step's duration
		// counts from zero.
		frameIndex = frameData.getFrameId(state, sequenceIndex);
		frameTime = 0;
	}

	private static void removeProjectile() {
		// Only the kind 21 actor with the highest sprite index is marked dead.
		for (int idx = GameCanvas.spriteCount - 1; idx >= 0; idx--) {
			Actor other;
			if ((other = GameCanvas.sprites[idx]).kind == 21) {
				other.dead = true;
				return;
			}
		}
	}

	private static void applyEffectOffset(int endedState) {
		// Ending state 28 while mirrored moves the player by -20 in x and -28 in y.
		effectDx = 0;
		effectDy = 0;
		switch (endedState) {
			case 8 :
				effectDx = 32;
				effectDy = -32;
				break;
			case 9 :
				effectDx = 20;
				effectDy = 8;
				break;
			case 28 :
				effectDx = 20;
				effectDy = -28;
				break;
		}
		effectDx = player.mirrorForFacing(effectDx);
		player.posX += effectDx;
		player.posY += effectDy;
	}

	// Marks the sprite's removed flag and removes it from the level.
	private void setActive(boolean active) {
		// flags[4] ends as the opposite of active, and the actor is removed either way.
		flags[4] = !active;
		GameCanvas.removeSprite(this);
	}

	// Serialize sprite into output byte buffer.
	public final void writeState(byte[] bytes, int pos) {
		// Leaves the two leading bytes and kind untouched and reads the parameter count already in
		// the buffer, so the buffer must already hold this actor's record. Positions keep only
		// their low 16 bits, and part ids and the string are not rewritten.
		pos += 3;
		bytes[pos++] = (byte) state;
		byte flagByte = 0;
		if (isMirrored())
			flagByte = (byte) (flagByte + 1);
		if (isFlipped())
			flagByte = (byte) (flagByte + 2);
		if (flags[2])
			flagByte = (byte) (flagByte + 4);
		if (flags[3])
			flagByte = (byte) (flagByte + 8);
		if (flags[4])
			flagByte = (byte) (flagByte + 16);
		bytes[pos++] = flagByte;
		byte paramCount = bytes[pos++];
		bytes[pos++] = (byte) (posX >> 8);
		bytes[pos++] = (byte) posX;
		bytes[pos++] = (byte) (posY >> 8);
		bytes[pos++] = (byte) posY;
		bytes[pos++] = (byte) (targetBox[0] >> 8);
		bytes[pos++] = (byte) targetBox[0];
		bytes[pos++] = (byte) (targetBox[1] >> 8);
		bytes[pos++] = (byte) targetBox[1];
		bytes[pos++] = (byte) (targetBox[2] >> 8);
		bytes[pos++] = (byte) targetBox[2];
		bytes[pos++] = (byte) (targetBox[3] >> 8);
		bytes[pos++] = (byte) targetBox[3];
		if (paramCount > 0) {
			int idx = 0;
			while (idx < paramCount) {
				bytes[pos++] = params[idx];
				idx++;
			}
		}
	}

	// Reset all sprite state to defaults.
	public final void reset() {
		// Loop bounds match the 5 flags and 16 params allocated in the constructor; position,
		// kind, frame data and health keep their values.
		for (int i = 0; i < 5; i++)
			flags[i] = false;
		for (int i = 0; i < 16; i++)
			params[i] = 0;
		velX = 0;
		velY = 0;
		accelX = 0;
		accelY = 0;
		state = -1;
		pendingAction = -1;
		selfIndex = -1;
		dead = false;
	}

	/** Computes the current frame's world box, mirrored for facing and flip. */
	private short[] computeWorldBox() {
		// frameSizes holds four values per frame. Mirroring swaps and negates the horizontal
		// bounds, so -8..12 becomes -12..8; flipping does the same vertically.
		System.arraycopy(frameData.frameSizes, frameIndex << 2, worldBox, 0, 4);
		if (isMirrored()) {
			short oldLeft = worldBox[0];
			worldBox[0] = (byte) -worldBox[2];
			worldBox[2] = (byte) -oldLeft;
		}
		if (isFlipped()) {
			short oldTop = worldBox[1];
			worldBox[1] = (byte) -worldBox[3];
			worldBox[3] = (byte) -oldTop;
		}
		return worldBox;
	}

	private short[] computeHitBox() {
		// Without a frame the hitBox field keeps the previous frame's values and a fresh zero box
		// is returned.
		if (frameIndex < 0) {
			return new short[]{0, 0, 0, 0};
		}
		for (int i = 0; i < 4; i++) {
			hitBox[i] = frameData.frameRects[(frameIndex << 2) + i];
		}
		if (isMirrored()) {
			short oldLeft = hitBox[0];
			hitBox[0] = (short) -hitBox[2];
			hitBox[2] = (short) -oldLeft;
		}
		if (isFlipped()) {
			short oldTop = hitBox[1];
			hitBox[1] = (short) -hitBox[3];
			hitBox[3] = (short) -oldTop;
		}
		return hitBox;
	}

	private byte[] computeByteBox() {
		if (frameIndex < 0) {
			return new byte[]{0, 0, 0, 0};
		}
		// frameFlags holds four bytes per frame; these bounds are tested against other actors'
		// frame boxes in collidesWith().
		System.arraycopy(frameData.frameFlags, frameIndex << 2, byteBox, 0, 4);
		if (isMirrored()) {
			byte oldLeft = byteBox[0];
			byteBox[0] = (byte) -byteBox[2];
			byteBox[2] = (byte) -oldLeft;
		}
		if (isFlipped()) {
			byte oldTop = byteBox[1];
			byteBox[1] = (byte) -byteBox[3];
			byteBox[3] = (byte) -oldTop;
		}
		return byteBox;
	}

	/** Check if this sprite collides with another sprite's collision box. */
	private boolean collidesWith(Actor other) {
		// Rebuilds this actor's byteBox from its current frame and tests it against the other's
		// frame box.
		return byteBoxOverlaps(posX, posY, computeByteBox(), other, 0);
	}

	private boolean overlapsHitBox(Actor other, int margin) {
		return overlapsBox(other.posX, other.posY, other.hitBox, margin);
	}

	private boolean overlapsBox(int x, int y, short[] box, int margin) {
		// Boxes with no width or height never overlap; margin widens this actor's hit box on all
		// sides, and edges that only touch count as overlapping.
		if (box[0] >= box[2]) {
			return false;
		}
		if (box[1] >= box[3]) {
			return false;
		}
		if (x + box[0] > posX + hitBox[2] + margin || y + box[1] > posY
						+ hitBox[3] + margin) {
			return false;
		}
		if (x + box[2] < posX + hitBox[0] - margin || y + box[3] < posY
						+ hitBox[1] - margin) {
			return false;
		}
		return true;
	}

	// Check for overlap between two bounding boxes (world coordinates).
	private static boolean boxesOverlap(int x1, int y1, byte[] box1, int x2,
			int y2, byte[] box2) {
		// Inclusive on both axes, so touching edges overlap.
		if (x1 + box1[0] > x2 + box2[2] || y1 + box1[1] > y2 + box2[3]) {
			return false;
		}
		if (x1 + box1[2] < x2 + box2[0] || y1 + box1[3] < y2 + box2[1]) {
			return false;
		}
		return true;
	}

	private static boolean byteBoxOverlaps(int x, int y, byte[] box,
			Actor other, int margin) {
		// The other's frame box is rebuilt first so it matches its current frame and facing; zero
		// width or height rules out a hit.
		other.computeWorldBox();
		if (other.worldBox[0] == other.worldBox[2] || other.worldBox[1] == other.worldBox[3]) {
			return false;
		}
		if (x + box[0] > other.posX + other.worldBox[2] + margin
				|| y + box[1] > other.posY + other.worldBox[3] + margin) {
			return false;
		}
		if (x + box[2] < other.posX + other.worldBox[0] - margin
				|| y + box[3] < other.posY + other.worldBox[1] - margin) {
			return false;
		}
		return true;
	}

	private static boolean rectOverlapsActor(short[] box, Actor other,
			int margin) {
		// Tests whether the other's origin, widened by margin, lies inside a world-space rectangle
		// such as a targetBox.
		if (box[0] > other.posX + margin || box[1] > other.posY + margin) {
			return false;
		}
		if (box[2] < other.posX - margin || box[3] < other.posY - margin) {
			return false;
		}
		return true;
	}

	private static boolean overlapsPoint(int x, int y, Actor other, int margin) {
		short[] box;
		// Rebuilds the other's hit box as a side effect and treats zero width as no hit.
		if ((box = other.computeHitBox())[0] == box[2]) {
			return false;
		}
		if (other.posX + box[0] > x + margin || other.posY + box[1] > y
						+ margin) {
			return false;
		}
		if (other.posX + box[2] < x - margin || other.posY + box[3] < y
						- margin) {
			return false;
		}
		return true;
	}

	/**
	 * Change the sprite's current state and apply its parameters.
	 */
	public final boolean setState(int newState, boolean force) {
		return changeState(newState, force, true);
	}

	private boolean changeState(int newState, boolean force,
			boolean applyParams) {
		// Returns true when the state was already current and nothing changed, false after a
		// change.
		if (newState == state && !force)
			return true;
		state = newState;
		sequenceIndex = 0;
		frameTime = 0;
		frameIndex = frameData.getFrameId(state, sequenceIndex);
		computeHitBox();
		if (applyParams)
			applyStateParams();
		return false;
	}

	/**
	 * Lookup and apply state-based params from the sequence table (velocity,
	 * acceleration, next state)
	 */
	private void applyStateParams() {
		// Each state row holds seven entries, of which the first five are read: state 3 reads
		// entries 21 to 25. Mirroring negates the horizontal pair and flipping the vertical pair.
		int rowStart = state * 7;
		velX = frameData.sequenceInfo[rowStart];
		velY = frameData.sequenceInfo[rowStart + 1];
		accelX = frameData.sequenceInfo[rowStart + 2];
		accelY = frameData.sequenceInfo[rowStart + 3];
		pendingAction = frameData.sequenceInfo[rowStart + 4];
		if (isMirrored()) {
			velX = -velX;
			accelX = -accelX;
		}
		if (isFlipped()) {
			velY = -velY;
			accelY = -accelY;
		}
	}

	private void setMirrored(boolean facing) {
		flags[0] = facing;
	}

	private void setFlipped(boolean flipped) {
		flags[1] = flipped;
	}

	public final boolean isMirrored() {
		return flags[0];
	}

	private boolean isFlipped() {
		return flags[1];
	}

	/**
	 * Draws the current frame relative to the camera; kind 44 is drawn at its
	 * own position.
	 */
	public final void draw(Graphics graphics, int cameraX, int cameraY) {
		int dx = posX - cameraX;
		int dy = posY - cameraY;
		// Kind 44 labels are placed in screen coordinates by spawnLabel(), so the camera offset is
		// not applied to them.
		if (kind == 44)
			frameData.drawFrame(graphics, posX, posY, isMirrored(), isFlipped(),
					frameIndex, partImageIds);
		else
			frameData.drawFrame(graphics, dx, dy, isMirrored(), isFlipped(),
					frameIndex, partImageIds);
	}

	/**
	 * Handles player state transitions based on input.
	 * Handles pause menu, debug mode, weapon/state transitions
	 *
	 */
	public static void handlePlayerInput() {
		// Key code 1 opens the pause dialog before the overlay check, so it can open even while
		// other input is blocked, unless a dialog or the centre box is already up.
		if (GameCanvas.isKeyPressed(1)) {
			if (!GamePlay.dialogOpen
					&& !GamePlay.showCenterBox) {
				GamePlay.openDialog(GamePlay.pauseCodes);
			}
		}
		if (GamePlay.showOverlay || TileMap.autoScroll) {
			return;
		}
		// With the hint showing, key code 0x20000 toggles debug mode, in which held keys 16, 32,
		// 64 and 128 move the player 10 px and normal handling is skipped.
		if (GamePlay.showHint) {
			if (GameCanvas.isKeyPressed(0x20000)) {
				GamePlay.debugMode = !GamePlay.debugMode;
			}
			if (GamePlay.debugMode) {
				if (GameCanvas.isKeyDown(16)) {
					player.posX -= 10;
				}
				if (GameCanvas.isKeyDown(32)) {
					player.posX += 10;
				}
				if (GameCanvas.isKeyDown(64)) {
					player.posY -= 10;
				}
				if (GameCanvas.isKeyDown(128)) {
					player.posY += 10;
				}
				return;
			}
		}
		if (player == null) {
			return;
		}
		switch (player.state) {
			case 0 : {
				// State 0: key 16 when not mirrored or key 32 when mirrored enters state 29; key
				// 64, or 512 or 2048 with the matching facing, starts state 45 when there is
				// headroom; key 128 enters state 40.
				if (GameCanvas.isKeyPressed(16)) {
					if (!player.isMirrored()) {
						player.setState(29, true);
					}
				} else if (GameCanvas.isKeyPressed(32)) {
					if (player.isMirrored()) {
						player.setState(29, true);
					}
				}
				if (GameCanvas.isKeyPressed(64)) {
					if (hasHeadroom()) {
						player.setState(45, true);
					}
				} else if (GameCanvas.isKeyPressed(512)) {
					if (hasHeadroom() && player.isMirrored()) {
						player.setState(45, true);
					}
				} else if (GameCanvas.isKeyPressed(2048)
						&& hasHeadroom() && !player.isMirrored()) {
					player.setState(45, true);
				}
				if (GameCanvas.isKeyPressed(128)) {
					player.setState(40, player.isMirrored());
					return;
				}
				return;
			}
			case 7 : {
				if (GameCanvas.isKeyPressed(4)) {
					if (!GamePlay.endingShown)
						player.setState(30, false);
					else
						GamePlay.creditsShown = true;
				}
				// Held keys 16 and 32 set facing; each side has its own counter (frameBudget,
				// pendingTicks) that, at or below zero, is reset to GamePlay.defaultScene and
				// selects state 11 instead of 0.
				if (GameCanvas.isKeyDown(16)) {
					player.setMirrored(true);
					if (GamePlay.frameBudget <= 0) {
						GamePlay.frameBudget = GamePlay.defaultScene;
						player.setState(11, true);
					} else
						player.setState(0, true);
				} else if (GameCanvas.isKeyDown(32)) {
					player.setMirrored(false);
					if (GamePlay.pendingTicks <= 0) {
						GamePlay.pendingTicks = GamePlay.defaultScene;
						player.setState(11, true);
					} else
						player.setState(0, true);
				}
				if (GameCanvas.isKeyPressed(512)) {
					if (hasHeadroom()) {
						player.setMirrored(true);
						player.setState(3, false);
					}
				} else if (GameCanvas.isKeyPressed(2048)) {
					if (hasHeadroom()) {
						player.setMirrored(false);
						player.setState(3, false);
					}
				}
				if (GameCanvas.isKeyDown(128)) {
					player.setState(40, player.isMirrored());
				} else if (GameCanvas.isKeyPressed(64)) {
					if (hasHeadroom()) {
						player.setState(3, player.isMirrored());
					}
				}
				// Key 256 needs highestStage at stageTwoThreshold: with at least 15 ammo it spends
				// 15 for state 36, otherwise it enters state 35 and spawns a kind 21 actor whose
				// targetBox spans 10 px around the player's origin on each side.
				if (GameCanvas.isKeyPressed(256)) {
					if (GamePlay.highestStage >= GamePlay.stageTwoThreshold) {
						if (ammo >= 15) {
							player.setState(36, player.isMirrored());
							ammo -= 15;
						} else {
							player.setState(35, player.isMirrored());
							Actor shot;
							(shot = GameCanvas.createSprite(21, 0, player.posX, player.posY - 1, false, 0)).targetBox[1] = (short) (player.posY
												- 10);
							shot.targetBox[3] = (short) (player.posY + 10);
							shot.targetBox[0] = (short) (player.posX - 10);
							shot.targetBox[2] = (short) (player.posX + 10);
						}
					}
				} else if (GameCanvas.isKeyPressed(262144)) {
					// Key 262144 at stageThreeThreshold starts a fade when charge remains and none
					// is running, and otherwise stops it.
					if (GamePlay.highestStage >= GamePlay.stageThreeThreshold) {
						if (charge != 0 && !GamePlay.fadingOut) {
							GamePlay.startFadeOut();
						} else {
							GamePlay.fadingOut = false;
						}
					}
				}
				return;
			}
			case 11 : {
				if (player.isMirrored()) {
					if (!GameCanvas.isKeyDown(16)) {
						player.setState(7, true);
					}
				} else {
					if (!GameCanvas.isKeyDown(32)) {
						player.setState(7, true);
					}
				}
				return;
			}
			case 12 : {
				if (!GameCanvas.isKeyDown(64)) {
					player.setState(17, true);
				}
				return;
			}
			case 13 : {
				if (player.isMirrored()) {
					if (!GameCanvas.isKeyDown(16)) {
						player.setState(49, true);
					}
				} else {
					if (!GameCanvas.isKeyDown(32)) {
						player.setState(49, true);
					}
				}
				return;
			}
			case 15 :
			case 16 :
			case 17 :
			case 18 :
				try {
					// With activeId at -1 these accesses throw, and the catch calls
					// changeLevel(1).
					int absSwing = Math.abs(GamePlay.vines[Vine.activeId].swing);
					if (GameCanvas.isKeyPressed(32)) {
						GamePlay.vines[Vine.activeId].addSwing(absSwing < 4 ? 4 : 2);
						player.setState(15, true);
					} else if (GameCanvas.isKeyPressed(16)) {
						GamePlay.vines[Vine.activeId].addSwing(absSwing < 4 ? -4 : -2);
						player.setState(15, true);
					} else if (GameCanvas.isKeyDown(64)) {
						if (player.state == 17 && !GamePlay.vines[Vine.activeId]
								.isSwinging()) {
							player.setState(12, true);
						}
					} else if (GameCanvas.isKeyDown(128)) {
						if (player.state == 17 && !GamePlay.vines[Vine.activeId]
								.isSwinging()) {
							player.setState(47, true);
						}
					}
					// Letting go of the vine continues only on key 4 or 64, 512 while mirrored, or
					// 2048 while not mirrored and with a swing above 10.
					if (!GameCanvas.isKeyPressed(4) && !GameCanvas.isKeyPressed(64)
							&& (!GameCanvas.isKeyPressed(512) || !player.isMirrored())
							&& (!GameCanvas.isKeyPressed(2048) || player.isMirrored()
									|| Math.abs(GamePlay.vines[Vine.activeId].swing) <= 10)) {
						return;
					}
					// No release within three cells of either map edge.
					int limitX = TileMap.cellWidth * 3;
					if (player.posX < limitX || player.posX > TileMap
							.mapPixelWidth
							- limitX) {
						return;
					}
					int vel = GamePlay.vines[Vine.activeId].velocity;
					int swingVal;
					if (Math.abs(swingVal = GamePlay.vines[Vine.activeId]
							.swing) < 8) {
						// A swing below 8 takes its direction from the player's facing instead of
						// the vine's velocity.
						int absVel = Math.abs(vel);
						vel = player.isMirrored() ? -absVel : absVel;
					}
					int reach = TileMap.cellWidth * 2 + (TileMap.cellWidth >> 1);
					int dirX = (vel < 0) ? -reach : reach;
					// The release needs a non-solid cell 2.5 cells ahead and two cells below; the
					// player then drops three cells, and its hit box offsets are raised by the
					// same amount.
					if (!isSolidTile(TileMap.readCellType(player.posX
							+ dirX, player.posY + TileMap.cellWidth * 2))) {
						player.posY += limitX;
						player.hitBox[1] += limitX;
						player.hitBox[3] += limitX;
						int kick = 0;
						// The kick is ±8 from the vine's velocity, or a facing-based 4 with a 20
						// px shift when the vine is still; a swinging vine with zero velocity
						// gives a 10 px shift and no kick.
						if (vel > 0) {
							player.posX += 10;
							kick = 8;
						} else if (vel < 0) {
							player.posX -= 10;
							kick = -8;
						} else if (swingVal == 0) {
							player.posX += player.mirrorForFacing(20);
							kick = player.mirrorForFacing(4);
						} else {
							player.posX += swingVal > 0 ? 10 : -10;
						}
						player.posX += kick;
						player.setState(3, true);
						player.velX = kick;
						if (player.velX != 0) {
							GamePlay.vines[Vine.activeId].addSwing(-GamePlay.vines[Vine.activeId].velocity);
						}
						Vine.resetGrab();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					world.game.changeLevel(1);
				}
				return;
			case 19 : {
				if (player.isMirrored()) {
					if (!GameCanvas.isKeyDown(16)) {
						player.setState(48, true);
					}
				} else {
					if (!GameCanvas.isKeyDown(32)) {
						player.setState(48, true);
					}
				}
				return;
			}
			case 20 : {
				if (player.isMirrored()) {
					if (!GameCanvas.isKeyDown(32)) {
						player.setState(48, true);
					}
				} else {
					if (!GameCanvas.isKeyDown(16)) {
						player.setState(48, true);
					}
				}
				return;
			}
			case 22 : {
				if (GameCanvas.isKeyDown(64)) {
					player.setState(9, true);
				} else if (GameCanvas.isKeyDown(512) && player.isMirrored()) {
					GameCanvas.clearKeys();
					player.setState(9, true);
				} else if (GameCanvas.isKeyDown(2048) && !player.isMirrored()) {
					GameCanvas.clearKeys();
					player.setState(9, true);
				} else if (GameCanvas.isKeyDown(128)) {
					GameCanvas.clearKeys();
					player.posX -= player.mirrorForFacing(10);
					player.posY += Math.abs(player.hitBox[3] - player.hitBox[1]) + 25;
					player.setState(6, true);
					player.velX = 0;
				} else if (GameCanvas.isKeyDown(16)) {
					for (int idx = GameCanvas.spriteCount - 1; idx >= 0; idx--) {
						Actor other = GameCanvas.sprites[idx];
						if ((other.kind == 15 || other.kind == 17)
								&& other.overlapsHitBox(player, 0)
								&& !player.hasFacingFlag()) {
							player.posX -= halfTileSize;
							player.posY += 2;
							player.setState(49,
									true);
							return;
						}
					}
				} else if (GameCanvas.isKeyDown(32)) {
					for (int idx = GameCanvas.spriteCount - 1; idx >= 0; idx--) {
						Actor other = GameCanvas.sprites[idx];
						if ((other.kind == 15 || other.kind == 17)
								&& other.overlapsHitBox(player, 0)
								&& player.hasFacingFlag()) {
							player.posX += halfTileSize;
							player.posY += 2;
							player.setState(49,
									true);
							return;
						}
					}
				}
				return;
			}
			case 23 : {
				if (player.isMirrored()) {
					if (!GameCanvas.isKeyDown(16)) {
						player.setState(40, true);
					}
				} else {
					if (!GameCanvas.isKeyDown(32)) {
						player.setState(40, true);
					}
				}
				return;
			}
			case 30 :
			case 31 :
			case 32 :
				if (GameCanvas.isKeyPressed(4)) {
					if (GamePlay.endingShown) {
						GamePlay.creditsShown = true;
					}
				}
				return;
			case 35 :
				// While key 256 is held in state 35, ammo rises by 1 on odd loadTicks up to
				// maxAmmo, spawning the ammo label when one short of full.
				loadTicks++;
				if (GameCanvas.isKeyDown(256)) {
					if (maxAmmo - ammo == 1) {
						spawnLabel(48 + ammoLevel + GamePlay.statBarX, 1);
					}
					ammo += Math.min(loadTicks % 2 == 1 ? 1 : 0, maxAmmo - ammo);
				}
				return;
			case 40 : {
				if (GameCanvas.isKeyPressed(4)) {
					player.setState(24, true);
				}
				if (GameCanvas.isKeyPressed(64)) {
					if (hasHeadroom()) {
						player.setState(7, true);
					}
				}
				if (GameCanvas.isKeyDown(16)) {
					player.setMirrored(true);
					if (GamePlay.frameBudget <= 0) {
						GamePlay.frameBudget = GamePlay.defaultScene;
						player.setState(23, true);
					} else
						player.setState(1, true);
				} else if (GameCanvas.isKeyDown(32)) {
					player.setMirrored(false);
					if (GamePlay.pendingTicks <= 0) {
						GamePlay.pendingTicks = GamePlay.defaultScene;
						player.setState(23, true);
					} else
						player.setState(1, true);
				} else if (GameCanvas.isKeyPressed(262144)) {
					if (charge != 0 && !GamePlay.fadingOut) {
						GamePlay.startFadeOut();
					} else {
						GamePlay.fadingOut = false;
					}
				}
				return;
			}
			case 47 : {
				if (!GameCanvas.isKeyDown(128)) {
					player.setState(17, true);
				}
				return;
			}
			case 48 : {
				if (GameCanvas.isKeyPressed(32)) {
					// Keys 32 and 16 map to states 19 and 20 depending on facing; key 64 climbs
					// only when the cell two cells ahead and five rows up is not solid.
					int newState = player.isMirrored() ? 20 : 19;
					player.setState(newState, true);
				} else if (GameCanvas.isKeyPressed(16)) {
					int newState = player.isMirrored() ? 19 : 20;
					player.setState(newState, true);
				} else if (GameCanvas.isKeyPressed(4)) {
					player.setState(7, true);
				} else if (GameCanvas.isKeyPressed(64)) {
					if (!isSolidTile(TileMap.readCellType(
							player.posX + player.mirrorForFacing(TileMap.cellWidth * 2),
							player.posY - TileMap.cellHeight * 5))) {
						player.posY -= 5;
						player.posX += player.mirrorForFacing(4);
						player.setState(3, true);
					}
				}
				return;
			}
			case 49 : {
				if (GameCanvas.isKeyDown(32)) {
					player.setMirrored(false);
					player.setState(13, false);
				} else if (GameCanvas.isKeyDown(16)) {
					player.setMirrored(true);
					player.setState(13, true);
				} else if (GameCanvas.isKeyDown(128)) {
					// Dropping from state 49 moves the player and its hit box offsets 60 px down
					// into a fall.
					player.posY += 60;
					player.hitBox[1] += 60;
					player.hitBox[3] += 60;
					player.setState(6, true);
					player.velX = 0;
				} else if (GameCanvas.isKeyDown(4)) {
					player.setState(27, true);
				}
				return;
			}
		}
	}

	private static boolean hasHeadroom() {
		// Headroom means no non-walker sprite at the player's head and no solid cell 4 px either
		// side of the origin, 5 px above the top edge.
		if (findObstacleKind() < 0) {
			tileBelow = player.probeTile(-1, 1, -4, -5);
			tileSide = player.probeTile(-1, 1, 4, -5);
			if (!isSolidTile(tileBelow) && !isSolidTile(tileSide)) {
				return true;
			}
        }
        return false;
    }

    private static int findObstacleKind() {
        int crouchRaise;
        for (int idx = GameCanvas.spriteCount - 1; idx >= 0; idx--) {
            if (idx == player.selfIndex || isWalkerKind(GameCanvas.sprites[idx].kind))
                continue;
            // Corners are inset 4 px; the left one counts on any overlap, the right one only when
            // the player's top is at or below the other's bottom. Returns the first kind found
            // from the highest index, or -1.
            crouchRaise = crouching ? 8 : 0;
            myLeft = player.posX + player.hitBox[0] + 4;
            myRight = player.posX + player.hitBox[2] - 4;
            myTop = player.posY + player.hitBox[1] - crouchRaise;
            otherBottom = GameCanvas.sprites[idx].posY + GameCanvas.sprites[idx].hitBox[3];
            if (overlapsPoint(myLeft, myTop, GameCanvas.sprites[idx], 2)
                    || (overlapsPoint(myRight, myTop, GameCanvas.sprites[idx], 2) && myTop >= otherBottom)) {
                return GameCanvas.sprites[idx].kind;
            }
        }
		return -1;
	}

	private static int snapToTile(int x, boolean forward) {
		// With cellWidth 16, x 37 snaps forward to 48 and back to 32.
		if (forward)
			return ((x / TileMap.cellWidth) + 1) * TileMap.cellWidth;
		return (x / TileMap.cellWidth) * TileMap.cellWidth;
	}

	/**
	 * Reads the same flag as isMirrored().
	 */
	public final boolean hasFacingFlag() {
		return flags[0];
	}

	private int readByte(int index) {
		// Returns the signed byte; readShort() masks it.
		return params[index];
	}
	
}

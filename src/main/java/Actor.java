public final class Actor {
	/** Number of entries in {@link #resourceIds}. */
	public static int resourceCount = 3;
	/** Handles of the scripts loaded by {@link #loadResources()}. */
	public static int[] resourceIds;
	/** True while this slot is allocated to a live actor. */
	public boolean active;
	/** True while this actor adds its own frames to the sprite list. */
	public boolean engaged;
	/** Horizontal world position in pixels. */
	public int posX;
	/** Vertical world position in pixels. */
	public int posY;
	/** Current horizontal velocity in 1/256 pixel units. */
	public int velX;
	/** Current vertical velocity in 1/256 pixel units. */
	public int velY;
	/** Speed used when steering toward {@link #targetX}/{@link #targetY}. */
	public int maxSpeed;
	/** Left hitbox edge relative to the position. */
	public short hitLeft;
	/** Right hitbox edge relative to the position. */
	public short hitRight;
	/** Top hitbox edge relative to the position. */
	public short hitTop;
	/** Bottom hitbox edge relative to the position. */
	public short hitBottom;
	/** Vertical offset between the position and the drawn sprite. */
	public byte yOffset;
	/** Wall contact bits (low four bits) and bounce mode (0x10). */
	public byte moveFlags;
	/** Sprite frame drawn for this actor. */
	public int frame;
	/** Animation script run on every update. */
	public ScriptRunner stateAnim = new ScriptRunner(ScriptRunner.MODE_IDLE);
	/** Facing direction, 0 (up) to 7, clockwise. */
	public byte direction;
	/** Parameter of the actor's actions (item type, spawn id or message id). */
	public byte actionParam;
	/** Additional frame drawn when flag 0x80 is set. */
	public short secondaryFrame;
	/** Behaviour flag bits. */
	public short flags;
	/** Map column and entry the actor was spawned from, -1 when none. */
	public byte mapColumn, mapEntry;
	/** Action animation script. */
	public ScriptRunner actionAnim = new ScriptRunner(ScriptRunner.MODE_RUN);
	/** Type or state identifier of the actor. */
	public byte kind;
	/** Third animation script. */
	public ScriptRunner faceAnim = new ScriptRunner(ScriptRunner.MODE_HOLD);
	/** Optional animation script, may be null. */
	public ScriptRunner overlayAnim;
	/** True when the actor was found visible by {@link #updateOnScreen()}. */
	public boolean onScreen;
	/** Draws the actor's frames mirrored in the sprite list. */
	public boolean mirrored;
	/** Type written back to its map entry on release, -1 when none; the player turns toward an actor without one on entering state 2. */
	public byte mapType;
	/** Health points of the actor. */
	public short health;
	/** Actor that spawned this one, or null. */
	public Actor owner;
	/** Horizontal position in 1/256 pixel units. */
	public int xFixed;
	/** Vertical position in 1/256 pixel units. */
	public int yFixed;
	/** Horizontal velocity that {@link #velX} eases toward. */
	public int targetVelX;
	/** Vertical velocity that {@link #velY} eases toward. */
	public int targetVelY;
	/** Point steered to while flag 0x200 is set. */
	public int targetX;
	/** Point steered to while flag 0x200 is set. */
	public int targetY;
	/** Variant of the actor; 'Q' skips the damage animations. */
	public byte variant;
	/** Target point saved and restored by the scripts. */
	public int savedTargetX, savedTargetY;

	/** Loads the shared scripts. */
	public static final void loadResources() {
		// Scripts are loaded in a fixed order, and resourceIds index 0 to 2 depends on it.
		// resourceCount must be at least 3.
		ScriptRunner.releaseBuffers();
		resourceIds = new int[resourceCount];
		resourceIds[0] = ScriptRunner.loadScript("bruce.scr");
		resourceIds[1] = ScriptRunner.loadScript("objects.scr");
		resourceIds[2] = ScriptRunner.loadScript("baddies.scr");
	}

	/** Resets the actor slot to the default neutral pose. */
	public Actor() {
		// The field initializers create the three scripts before this body runs, so reset() can
		// stop them.
		reset();
	}

	/** Assigns target velocity. */
	public final void setTargetVelocity(int velocityX, int velocityY) {
		targetVelY = velocityY;
		targetVelX = velocityX;
	}

	/** Sets the target velocity along the facing direction; diagonals use the side value. */
	public final void moveAlongFacing(short forward, short side) {
		switch (direction) {
			case 0, 4 -> setTargetVelocity(0, direction == 0 ? -forward : forward);
			case 2, 6 -> setTargetVelocity(direction == 2 ? forward : -forward, 0);
			case 1 -> setTargetVelocity(side, -side);
			case 3 -> setTargetVelocity(side, side);
			case 5 -> setTargetVelocity(-side, side);
			case 7 -> setTargetVelocity(-side, -side);
		}
	}

	/** Snaps the position to the 16 pixel grid and moves it by the provided offsets. */
	public final void translate(int dx, int dy) {
		// The position is snapped first, so the offsets are relative to the tile corner. Example:
		// posX 37 with dx 8 gives 40. The fixed-point position is resynced so update() does not
		// move the actor back.
		posX = (posX >> 4) << 4;
		posY = (posY >> 4) << 4;
		posX += dx;
		posY += dy;

		this.xFixed = posX << 8;
		this.yFixed = posY << 8;
	}

	/**
	 * Rotates the actor to face another actor.
	 */
	public final void faceToward(Actor other) {
		faceToward(other.posX, other.posY);
	}

	/**
	 * Picks the closest cardinal/ordinal direction necessary to face the provided point.
	 */
	public final void faceToward(int tx, int ty) {
		int dx = tx - posX;
		int dy = ty - posY;

		if (dx > 0) {
			if (dy < 0) {
				// The thresholds are a slope of 2 and a slope of 1/2. Example: dx 10 and dy -25
				// give 25 > 20, so the result is up. A dx of 0 takes the left-hand branch.
				if (-dy > (dx << 1))
					direction = 0;
				else if (-(dy << 1) < (dx))
					direction = 2;
				else
					direction = 1;
			} else {
				if (dy > (dx << 1))
					direction = 4;
				else if (dy << 1 < (dx))
					direction = 2;
				else
					direction = 3;
			}
		} else {
			if (dy < 0) {
				if (-dy > -(dx << 1))
					direction = 0;
				else if (-(dy << 1) < (-dx))
					direction = 6;
				else
					direction = 7;
			} else {
				if (dy > -(dx) << 1)
					direction = 4;
				else if (dy << 1 < (-dx))
					direction = 6;
				else
					direction = 5;
			}
		}
	}

	/** Adjusts the actor's health by the provided points. */
	public final void adjustHealth(int amount) {
		// health is a short, so the compound assignment narrows the result. The cap of 200 applies
		// only to gains, so a loss never pulls an existing higher value down to 200.
		health += amount;
		if (amount > 0 && health > 200)
			health = 200;

		/* Kinds 17 and 20 die when their health runs out */
		if (health <= 0) {
			health = 0;
			if (this.kind == 17 || this.kind == 20) {
				if (GameData.randomRange(0, 10) > 5)
					GameData.queueMusic(4);
				// Flag 0x40 marks the actor as dead, so a second hit at zero health neither counts
				// another kill nor restarts the death animation.
				if ((flags & 0x40) == 0) {
					GameMain.enemiesKilled++;

					if (this.kind == 20)
						actionAnim.setAnimation((byte) 52);
					else
						actionAnim.setAnimation((byte) 4);
					// Clearing 0x680 stops steering (0x200), the secondary frame (0x80) and the
					// fast approach shift (0x400).
					flags &= ~0x680;
					flags |= 0x40;
					stateAnim.paused = true;
					// Kinds 17 and 20 must carry an overlay script, because it is dereferenced
					// here without a check.
					overlayAnim.paused = true;
					faceAnim.paused = true;
				}
			}
		}
	}

	/** Scratch value shared by several methods. */
	private static int tmp;

	public final void rotate(byte turns) {
		// Each turn is 90 degrees, and the & 7 wraps negative values, so direction 0 with turns -1
		// becomes 6. Only turns 1, 2 and -1 also rotate the velocities; any other value changes
		// the facing alone.
		direction = (byte) ((direction + (turns << 1)) & 7);

		if (turns == 1) {
			// A turn of 1 maps (x, y) to (-y, x), which is clockwise on screen with y pointing
			// down. Example: moving right (256, 0) becomes moving down (0, 256).
			tmp = this.targetVelX;
			this.targetVelX = -this.targetVelY;
			this.targetVelY = tmp;
			tmp = this.velX;
			this.velX = -this.velY;
			this.velY = tmp;
		} else if (turns == 2) {
			this.targetVelX = -this.targetVelX;
			this.targetVelY = -this.targetVelY;
			this.velX = -this.velX;
			this.velY = -this.velY;
		} else if (turns == -1) {
			tmp = this.targetVelX;
			this.targetVelX = this.targetVelY;
			this.targetVelY = -tmp;
			tmp = this.velX;
			this.velX = this.velY;
			this.velY = -tmp;
		}
	}

	/* Scratch values of steerToTarget(). */
	private static int newTargetVelX;
	private static int newTargetVelY;
	private static int newVelXFixed;
	private static int newVelYFixed;

	/** Steers the actor toward {@link #targetX}/{@link #targetY}. */
	public final void steerToTarget() {
		newTargetVelX = targetVelX;
		newTargetVelY = targetVelY;
		newVelXFixed = velX;
		newVelYFixed = velY;
		// Close to the target, the velocity is set straight to the distance shifted by this
		// amount, bypassing the easing in update(). A shift of 6 covers a quarter of the distance
		// per frame; a shift of 8 (flag 0x400) covers all of it.
		tmp = (flags & 0x400) == 0 ? 6 : 8;

		if (posX > targetX) {
			// Farther than two maxSpeed away, only the target velocity is set, at maxSpeed pixels
			// per frame, and update() eases toward it.
			if ((posX - targetX) > maxSpeed << 1)
				newTargetVelX = -maxSpeed << 8;
			else
				newTargetVelX = newVelXFixed = (targetX - posX) << tmp;
		} else if (posX < targetX) {
			if ((targetX - posX) > maxSpeed << 1)
				newTargetVelX = maxSpeed << 8;
			else
				newTargetVelX = newVelXFixed = (targetX - posX) << tmp;
		} else {
			newTargetVelX = 0;
			newVelXFixed = 0;
		}

		if (posY > targetY) {
			if ((posY - targetY) > maxSpeed << 1)
				newTargetVelY = -maxSpeed << 8;
			else
				newTargetVelY = newVelYFixed = (targetY - posY) << tmp;
		} else if (posY < targetY) {
			if ((targetY - posY) > maxSpeed << 1)
				newTargetVelY = maxSpeed << 8;
			else
				newTargetVelY = newVelYFixed = (targetY - posY) << tmp;
		} else {
			newTargetVelY = 0;
			newVelYFixed = 0;
		}

		if (newTargetVelX != 0 && newTargetVelY != 0) {
			// When moving on both axes, each axis is scaled by 3/4 to slow diagonal motion. The
			// shift floors, so -1000 becomes -750 and 1025 becomes 768.
			newTargetVelX = (newTargetVelX >> 2) * 3;
			newTargetVelY = (newTargetVelY >> 2) * 3;
			newVelXFixed = (newVelXFixed >> 2) * 3;
			newVelYFixed = (newVelYFixed >> 2) * 3;
		}

		targetVelX = newTargetVelX;
		targetVelY = newTargetVelY;
		velX = newVelXFixed;
		velY = newVelYFixed;

		/* Target point reached? */
		if (posX == targetX && posY == targetY)
			flags |= 0x800;
		/* Keep on facing the target */
		else
			faceToward(targetX, targetY);
	}

	/** Offsets set by {@link #setAnimOffset()} for the facing direction. */
	public static int animOffsetX;
	public static int animOffsetY;

	/**
	 * Sets {@link #animOffsetX}/{@link #animOffsetY} for the facing direction.
	 */
	public final void setAnimOffset() {
		// These offsets lie within a 16 pixel tile and point to the tile edge facing back toward
		// the actor. Example: facing up (0) gives the bottom centre, (8, 16).
		switch (direction) {
			case 0 -> {
				animOffsetX = 8;
				animOffsetY = 16;
			}
			case 1 -> {
				animOffsetX = 0;
				animOffsetY = 16;
			}
			case 2 -> {
				animOffsetX = 0;
				animOffsetY = 8;
			}
			case 3 -> {
				animOffsetX = 0;
				animOffsetY = 0;
			}
			case 4 -> {
				animOffsetX = 8;
				animOffsetY = 0;
			}
			case 5 -> {
				animOffsetX = 16;
				animOffsetY = 0;
			}
			case 6 -> {
				animOffsetX = 16;
				animOffsetY = 8;
			}
			case 7 -> {
				animOffsetX = 16;
				animOffsetY = 16;
			}
		}
	}

	/** Handles the whole logic of a single actor for one frame. */
	public final void update() {
		/* Contact check with the player for visible actors that watch for hits. */
		if (this != GameMain.actorPlayer && active && onScreen) {
			// The return value is ignored here; the call only marks both actors with 0x2000 for
			// the scripts to read.
			if ((flags & 0x1000) != 0)
				collidesWith(GameMain.actorPlayer);
		}

		/* Run the animation scripts. */
		stateAnim.execute(this);
		actionAnim.execute(this);
		faceAnim.execute(this);
		if (overlayAnim != null)
			overlayAnim.execute(this);

		// The scripts run before this check so they can clear active. An inactive slot is reset
		// and skips both movement and the out-of-view release.
		if (!active) {
			reset();
			return;
		}

		if ((flags & 0x200) != 0)
			steerToTarget();

		switch (kind) {
			case 16 -> {
				if (GameMain.levelIndex == 12)
					notifyKind((byte) 20, (byte) 13);
				notifyKind((byte) 17, (byte) 13);
				notifyKind((byte) 18, (byte) 13);
				if (GameMain.damageCooldown == 0 && (TileMap.actors[0].flags & 0x40) == 0) {
					if (collidesWith(TileMap.actors[0])) {
						setState((byte) 11);
						GameMain.damageCooldown = 64; /* Wait some time to not be notified anymore */
					}
				}
			}
		}

		/* Movement and wall handling, skipped while flag 0x10 is set. */
		if ((flags & 0x10) == 0) {
			/*
			 * Ease the velocity toward the target velocity by 128 per frame.
			 */
			if (velX > targetVelX) {
				// The velocity moves by 128 per frame, half a pixel per frame, and is clamped so
				// it never overshoots the target velocity.
				velX -= 128;
				if (velX < targetVelX)
					velX = targetVelX;
			} else if (velX < targetVelX) {
				velX += 128;
				if (velX > targetVelX)
					velX = targetVelX;
			}

			if (velY > targetVelY) {
				velY -= 128;
				if (velY < targetVelY)
					velY = targetVelY;
			} else if (velY < targetVelY) {
				velY += 128;
				if (velY > targetVelY)
					velY = targetVelY;
			}

			/*
			 * Integrate the fixed-point position and derive the pixel position.
			 */
			xFixed += velX;
			yFixed += velY;
			// The shift floors, so a fixed value of -1 gives pixel -1, not 0.
			posX = xFixed >> 8;
			posY = yFixed >> 8;

			/* Probe distance for the tile checks. */
			short reach = this.hitRight;
			/* Does the actor collide with the tile grid? */
			if ((flags & 0x4000) != 0) {
				// The contact bits are rebuilt every frame: 1 is right, 2 is left, 4 is below and
				// 8 is above. hitRight is the probe distance on all four sides, and only the
				// centre lines through the position are probed.
				moveFlags &= ~15; /* No side hit. */
				/* Hit below or above while moving down/up? */
				if (velY > 0) {
					if (isSolidAt(posX, posY, 0, reach)) {
						/* Adjust actor's position */
						posY = posY + reach >> 4 << 4;
						posY -= reach;
						yFixed = posY << 8;

						// The compound assignment narrows the result to short, so only bit 0x8000
						// survives. It is the same bit set by the other three wall hits, and it
						// makes flags negative.
						flags |= 0xffff8000;
						moveFlags |= 4;
						// When bounce mode 0x10 is set, the velocity survives the contact so that
						// action 6 can reflect it.
						if ((moveFlags & 0x10) == 0) {
							targetVelY = 0;
							velY = 0;
						}
					}
				} else if (velY < 0) {
					if (isSolidAt(posX, posY, 0, -reach)) {
						/* Adjust actor's position */
						posY = posY - reach >> 4 << 4;
						posY += reach;
						posY += 16;
						yFixed = posY << 8;

						flags |= 0xffff8000;
						moveFlags |= 8;
						if ((moveFlags & 0x10) == 0) {
							targetVelY = 0;
							velY = 0;
						}
					}
				}

				if (velX > 0) {
					if (isSolidAt(posX, posY, reach, 0)) {
						/* Adjust actor's position */
						posX = posX + reach >> 4 << 4;
						posX -= reach;
						xFixed = posX << 8;

						flags |= 0xffff8000;
						moveFlags |= 1;
						if ((moveFlags & 0x10) == 0) {
							targetVelX = 0;
							velX = 0;
						}
					}
				} else if (velX < 0) {
					if (isSolidAt(posX, posY, -reach, 0)) {
						/* Adjust actor's position */
						posX = posX - reach >> 4 << 4;
						posX += reach;
						posX += 16;
						xFixed = posX << 8;

						flags |= 0xffff8000;
						moveFlags |= 2;
						if ((moveFlags & 0x10) == 0) {
							targetVelX = 0;
							velX = 0;
						}
					}
				}
			}
		}

		/*
		 * Release the actor once it is far outside the camera view.
		 */
		if (posX < TileMap.cameraX - 96 || posX > TileMap.cameraX + 256
				|| posY < TileMap.cameraY - 96 || posY > TileMap.cameraY + 304) {
			// An actor is released once it is more than 96 pixels left of or above the camera, or
			// 256 to the right or 304 below.
			TileMap.releaseActor(this);
		}
	}

	/** Distances used by action 7. */
	private static int absDx;
	private static int absDy;
	public static int hotspotX;
	public static int hotspotY;

	/* Does the actor's hitbox overlap the provided one? Marks both with flag 0x2000. */
	private boolean collidesWith(Actor other) {
		// The comparisons are strict, so boxes that only share an edge do not collide.
		if (posX + this.hitLeft >= other.posX + other.hitRight || posX + this.hitRight <= other.posX + other.hitLeft
				|| posY + this.hitTop >= other.posY + other.hitBottom || posY + this.hitBottom <= other.posY + other.hitTop)
			return false;

		flags |= 0x2000;
		other.flags |= 0x2000;

		return true;
	}

	/* Runs the action on every active, hit-watching, living actor of the given kind touching this one. */
	private void notifyKind(byte targetKind, byte action) {
		// This scans the first 48 slots of TileMap.actors and can run the action on several actors
		// in one call.
		for (int index = 0; index < 48; index++) {
			if (TileMap.actors[index].active && TileMap.actors[index].kind == targetKind) {
				if ((TileMap.actors[index].flags & 0x1000) != 0) {
					if ((TileMap.actors[index].flags & 0x40) == 0 && collidesWith(TileMap.actors[index]))
						TileMap.actors[index].runAction(action, (byte) -1, (byte) -1);
				}
			}
		}
	}

	public static final boolean isSolidAt(int px, int py, int ox, int oy) {
		return TileMap.isBlocked((px + ox) >> 4, (py + oy) >> 4);
	}

	/**
	 * Traces a line of sight to the actor through the tile grid; when a blocked
	 * tile is hit, its position is stored in {@link #hitX}/{@link #hitY}.
	 */
	public final boolean traceLine(Actor other) {
		return traceLine(other.posX, other.posY);
	}

	private static int rayXFixed;
	private static int rayYFixed;
	private static int stepX;
	private static int stepY;
	private static int stepCount;
	private static int subX;
	private static int subY;
	private static int cellX;
	private static int cellY;
	private static byte dirX;
	private static byte dirY;
	public static int toTargetX;
	public static int toTargetY;
	public static int hitX;
	public static int hitY;

	public final boolean traceLine(int tx, int ty) {
		toTargetX = tx - posX;
		toTargetY = ty - posY;

		// Zero deltas become 1 so that the divisor below is never 0 when the target equals the
		// position. Callers that square toTargetX/Y afterwards see 1 instead of 0.
		if (toTargetX == 0)
			toTargetX = 1;
		if (toTargetY == 0)
			toTargetY = 1;

		rayXFixed = xFixed;
		rayYFixed = yFixed;

		/* Current position within tile */
		subX = posX % 16 << 8;
		subY = posY % 16 << 8;

		/* Tile coordinates */
		cellX = posX >> 4;
		cellY = posY >> 4;

		boolean newTile = false;

		/* Step along the longer axis... */
		if (Math.abs(toTargetX) > Math.abs(toTargetY)) {
			if (toTargetX < 0)
				dirX = -1;
			else
				dirX = 1;

			/* One pixel horizontally each step */
			stepX = dirX << 8;
			// The minor axis advances by its share of one major-axis pixel. Example: toTargetX 40
			// and toTargetY -10 give stepY -64, a quarter pixel up per step over 40 steps.
			stepY = (toTargetY << 8) / Math.abs(toTargetX);
			if (stepY < 0)
				dirY = -1;
			else
				dirY = 1;

			stepCount = Math.abs(toTargetX);
		}
		/* One pixel vertically each step */
		else {
			if (toTargetY < 0)
				dirY = -1;
			else
				dirY = 1;

			stepY = dirY << 8;
			stepX = (toTargetX << 8) / Math.abs(toTargetY);
			if (stepX < 0)
				dirX = -1;
			else
				dirX = 1;

			stepCount = Math.abs(toTargetY);
		}

		for (int step = 0; step < stepCount; step++) {
			rayXFixed += stepX;
			rayYFixed += stepY;

			subX += stepX;
			subY += stepY;

			/* Move to next tile horizontally? */
			if ((subX > 4096 || subX < 0)) {
				cellX += dirX;
				newTile = true;

				if (subX < 0)
					subX += 4096;
				else
					subX -= 4096;
			}
			/* Move to next tile vertically? */
			if ((subY > 4096 || subY < 0)) {
				cellY += dirY;
				newTile = true;

				if (subY < 0)
					subY += 4096;
				else
					subY -= 4096;
			}

			if (newTile) {
				newTile = false;

				if (TileMap.isBlocked(cellX, cellY)) {
					/* Center of the blocking tile */
					hitX = (cellX << 4) + 8;
					hitY = (cellY << 4) + 8;

					return false;
				}
			}
		}

		// If nothing blocks the path, the hit point is the target itself.
		hitX = tx;
		hitY = ty;

		return true;
	}

	public final boolean inViewCone(Actor other, int range) {
		return inViewCone(other.posX, other.posY, range);
	}

	private static int relX;
	private static int relY;
	private static int distSq;

	/* Is the point within range tiles and in front of the facing direction? */
	public final boolean inViewCone(int tx, int ty, int range) {
		// The range is given in 16 pixel tiles and is squared to compare against distSq. Example:
		// range 12 gives 36864, which is 192 squared.
		range = 256 * (range * range);

		relX = tx - posX;
		relY = ty - posY;

		distSq = (relX * relX) + (relY * relY);

		if (distSq > range) return false;

		// Cardinal facings accept a half-plane and diagonal facings a quadrant. Points lying on
		// the axes count as in view.
		switch (direction) {
			case 0: return relY <= 0;
			case 1: return relX >= 0 && relY <= 0;
			case 2: return relX >= 0;
			case 3: return relX >= 0 && relY >= 0;
			case 4: return relY >= 0;
			case 5: return relX <= 0 && relY >= 0;
			case 6: return relX <= 0;
			case 7: return relX <= 0 && relY <= 0;
		}
		return false;
	}


	/** Point set by {@link #setSpawnAhead(int)}. */
	public static int spawnX;
	public static int spawnY;

	/**
	 * Sets {@link #spawnX}/{@link #spawnY} to the point dist pixels ahead in the facing direction.
	 */
	public final void setSpawnAhead(int dist) {
		// Diagonals use 3/4 of dist on each axis. Example: 80 gives 60. A direction outside 0 to 7
		// leaves spawnX/spawnY unchanged.
		tmp = (dist >> 2) * 3;

		switch (direction) {
			case 0 -> {
				spawnX = this.posX;
				spawnY = posY - dist;
			}
			case 2 -> {
				spawnX = this.posX + dist;
				spawnY = posY;
			}
			case 1 -> {
				spawnX = this.posX + tmp;
				spawnY = posY - tmp;
			}
			case 3 -> {
				spawnX = this.posX + tmp;
				spawnY = posY + tmp;
			}
			case 4 -> {
				spawnX = this.posX;
				spawnY = posY + dist;
			}
			case 6 -> {
				spawnX = this.posX - dist;
				spawnY = posY;
			}
			case 5 -> {
				spawnX = this.posX - tmp;
				spawnY = posY + tmp;
			}
			case 7 -> {
				spawnX = this.posX - tmp;
				spawnY = posY - tmp;
			}
		}
	}

	/**
	 * Keep in mind to reset here everything which is in a pool as values might <br>
	 * be taken from the last used slot in it.
	 */
	public final void reset() {
		// Fields not listed here keep the previous occupant's values, including position, hitbox,
		// mapType, secondaryFrame and the target points. maxSpeed restarts at 1, not 0.
		mirrored = false;
		active = false;
		engaged = false;
		onScreen = false;
		stateAnim.stop();
		actionAnim.stop();
		faceAnim.stop();
		overlayAnim = null;
		flags = 0;
		mapColumn = mapEntry = -1;
		kind = 0;
		variant = 0;
		actionParam = 0;
		direction = 0;
		owner = null;
		maxSpeed = 1;
		targetVelX = velX = targetVelY = velY = 0;
		health = 0;
		moveFlags = 0;
		yOffset = 0;
		frame = 0;
	}

	/** Squared shooting range of action 35. */
	private static int shotRangeSq;

	/* Adds the actor's frames to the sprite list or tests its visibility. */
	public final void updateOnScreen() {
		if (engaged) {
			onScreen = false;

			int listPosition;
			if ((flags & 16) != 0)
				listPosition = TileMap.addFrameSprite((short) (posX - TileMap.cameraX),
						(short) (posY - TileMap.cameraY - yOffset), (short) frame, direction, -1,
						(byte) 17, mirrored);
			else
				listPosition = TileMap.addFrameSprite((short) (posX - TileMap.cameraX),
						(short) (posY - TileMap.cameraY - yOffset), (short) frame, direction, -1, (byte) 1, mirrored);
			// The actor is on screen if any of its sprites was accepted. Attached sprites are
			// passed listPosition even when it is -1.
			if ((listPosition != -1))
				onScreen = true;

			/* Secondary frame attached to the main sprite */
			if ((flags & 128) != 0 && secondaryFrame != 0) {
				if (TileMap.addFrameSprite((short) (posX - TileMap.cameraX),
						(short) (posY - TileMap.cameraY - yOffset), secondaryFrame, direction,
						listPosition, (byte) 5, mirrored) != -1)
					onScreen = true;
			}

			/* Frame selected by the two low flag bits */
			if ((flags & 3) != 0)
				if (TileMap.addFrameSprite((short) (posX - TileMap.cameraX),
						(short) (posY - TileMap.cameraY), (short) ((flags & 3) - 1), (byte) 0, listPosition,
						(byte) 5, mirrored) != -1)
					onScreen = true;
		} else {
			onScreen = false;

			/* Hitbox against the 132x176 view */
			deltaX = posX - TileMap.cameraX;
			deltaY = posY - TileMap.cameraY;
			// The visibility test uses the hitbox against a 132 by 176 pixel view (11 tiles of
			// 16).
			if (deltaX + hitRight < 0 || deltaX + hitLeft > 132
					|| deltaY + hitBottom < 0 || deltaY + hitTop > (11 << 4)) {
				onScreen = false;
			} else
				onScreen = true;
		}
	}

	/** Offsets to the camera or to the hotspot. */
	private static int deltaX;
	private static int deltaY;

	/**
	 * After this call, neither update() nor reset() may run on this actor, because both
	 * dereference the three scripts.
	 */
	public final void releaseAnims() {
		stateAnim = null;
		actionAnim = null;
		faceAnim = null;
		overlayAnim = null;
	}

	/**
	 * Runs the numbered action on this actor.
	 *
	 * @param actionId The action to run.
	 * @param arg      Amount or message used by some actions.
	 * @param extra    Not used.
	 */
	public final void runAction(byte actionId, byte arg, byte extra) {
		switch (actionId) {
			/* Item pickup, by the item type in actionParam */
			case 0:
				GameData.queueMusic(3);
				switch (actionParam) {
					case 0:
						GameMain.medikitsFound++;
						GameMain.changeHealth(50);
						GameData.resetSlot(0, false);
						break;
					case 1:
						GameMain.doorKeys++;
						GameData.resetSlot(3, false);
						break;
					case 2:
						GameMain.grenadePacksFound++;
						GameMain.grenades += 2;
						GameData.resetSlot(1, false);
						runAction((byte) 19, (byte) 0, (byte) 0);
						break;
					case 3:
						GameMain.clipsFound++;
						GameMain.ammo += 25;
						if (GameMain.ammo > 99)
							GameMain.ammo = 99;
						GameData.resetSlot(2, false);
						break;
					case 4:
						GameMain.lives++;
						GameData.resetSlot(4, false);
						break;
					case 5:
						GameMain.hasPass = true;
						GameData.showDialog(10, 128, 72, 5, true);
						break;
					case 6:
						GameMain.blueCards++;
						GameData.showDialog(12, 128, 72, 5, true);
						break;
					case 7:
						GameMain.redCards++;
						GameData.showDialog(13, 128, 72, 5, true);
						break;
					case 9:
						GameMain.upgradesFound++;
						GameMain.ammo += 25;
						if (GameMain.ammo > 99)
							GameMain.ammo = 99;
						GameMain.attackPower += 7;
						GameMain.armor -= 4;
						GameData.showDialog(32, 128, 72, 5, true);
						break;
				}
				break;
			case 1:
				adjustHealth(-arg);
				break;
			/* Decrement the player's health */
			case 2:
				// Unlike adjustHealth, this clamps at zero without any death handling.
				GameMain.actorPlayer.health -= arg;
				if (GameMain.actorPlayer.health < 0)
					GameMain.actorPlayer.health = 0;
				GameData.resetSlot(0, true);
				break;
			case 3:
				GameData.showDialogDefault(actionParam, 128, 72, 5);
				break;
			case 4:
				GameMain.questPending = true;
				GameMain.questId = (short) actionParam;
				break;
			case 5:
				GameMain.timerTicks = 2;
				setState((byte) 0);
				break;
			/* Slow down and bounce off the walls that were hit */
			case 6:
				moveFlags |= 0x10;
				// Speed is damped by 122/128 per call. Example: 1000 becomes 953, and -1000
				// becomes -954 because the shift floors.
				targetVelX = velX = 122 * velX >> 7;
				targetVelY = velY = 122 * velY >> 7;
				// The axis is reflected when any of its wall bits is set: 1 or 2 horizontally, 4
				// or 8 vertically.
				if ((moveFlags & 3) != 0)
					targetVelX = velX = -velX;
				if ((moveFlags & 0xc) != 0)
					targetVelY = velY = -velY;
				break;

			/*
			 * Door near the player: opens while the key is pressed or held until the bar is full.
			 */
			case 7:
				absDx = Math.abs(GameMain.actorPlayer.posX - posX);
				absDy = Math.abs(GameMain.actorPlayer.posY - posY);

				// The player is in reach within a Manhattan distance of 48 pixels.
				if (absDx + absDy > 3 << 4)
					engaged = false;
				else {
					engaged = true;

					if (GameMain.popupTimer == 0) {
						if ((GameMain.flags & GameMain.flagBit4) == 0) {
							GameMain.flags |= GameMain.flagBit4;
							GameMain.dialogDelay = 15;
							GameMain.delayedDialogId = 0;
						}
					}

					if ((flags & 0x2000) != 0) {
						if (kind == 0) {
							kind = 1;
							actionAnim.paused = true;
						}
					}
					else {
						actionAnim.paused = false;
						kind = 0;
					}
				}

				// The contact flag is consumed on every call, so it must be set again by a
				// collision before the next call to keep the door latched.
				flags &= ~0x2000;

				if (kind == 1) {
					if ((GameMain.actorPlayer.flags & 0x40) != 0) {
						GameMain.barValue = -1;
						GameMain.showBar = false;
						break;
					}

					// Player state 2 is the opening state entered through setState. In it, the key
					// must stay held, and releasing it aborts and hides the bar.
					if (GameMain.actorPlayer.kind != 2) {
						if (GameScreen.isPressed(11))
							{
							setState((byte) 2);
							GameMain.barValue++;
						}
					}
					else {
						if (GameScreen.isHeld(11))
							GameMain.barValue++;
						else {
							setState((byte) 0);
							GameMain.barValue = -1;
							GameMain.showBar = false;
						}
					}

					if (GameMain.barValue > GameMain.barMax) {
						/*
						 * actionParam 0 uses up one of the remaining doors, -2 picks a random
						 * outcome, -1 and -3 show messages, any other value spawns that actor.
						 */
						if (actionParam != 0) {
							if (actionParam == -2)
								switch (GameData.randomRange(0, 4)) {
									case 0:
										actionParam = 40;
										break;
									case 1:
										actionParam = 42;
										break;
									case 2:
										actionParam = 43;
										break;
									default:
										actionParam = -1;
								}
							switch (actionParam) {
								case -1: GameMain.showPopup((byte) 45);break;
								case -3:
									GameMain.showPopup((byte) 47);
									GameMain.puzzleRequested = true;
									break;
								default:TileMap.spawnActor(actionParam, GameMain.actorPlayer.posX, GameMain.actorPlayer.posY, -1, -1, false);break;
							}
						} else {
							GameMain.showPopup((byte) 74);
							GameMain.targetsLeft--;
							if (GameMain.targetsLeft == 0)
								GameMain.flags |= GameMain.flagBit2;
						}

						/* Reset door to the initial animation mode ... */
						GameMain.barValue = 0;
						setState((byte) 0);
						GameMain.barValue = -1;
						GameMain.showBar = false;

						active = false;

						if (owner != null) {
							owner.flags &= ~0x100;
							owner = null;
						}
					}
				}
				break;

			/* Push the player out vertically */
			case 8:
				if (GameMain.actorPlayer.posY > posY)
					GameMain.actorPlayer.posY = posY + this.hitBottom - GameMain.actorPlayer.hitTop - 1;
				else
					GameMain.actorPlayer.posY = posY + this.hitTop - GameMain.actorPlayer.hitBottom + 1;

				GameMain.actorPlayer.yFixed = GameMain.actorPlayer.posY << 8;
				tryUnlock();
				break;
			/* Push the player out horizontally */
			case 9:
				if (GameMain.actorPlayer.posX > posX)
					GameMain.actorPlayer.posX = posX + this.hitRight - GameMain.actorPlayer.hitLeft - 1;
				else
					GameMain.actorPlayer.posX = posX + this.hitLeft - GameMain.actorPlayer.hitRight + 1;

				GameMain.actorPlayer.xFixed = GameMain.actorPlayer.posX << 8;
				tryUnlock();
				break;

			case 10:
				GameMain.changeHealth(actionParam);

				flags |= 0x40;
				break;

			/* Shoot at the player when in view */
			case 11:
				// 12 tiles is 192 pixels. The break statements inside the branch below leave the
				// switch before the sound and shell are spawned.
				if (inViewCone(GameMain.actorPlayer, 12)) {
					System.out.println("shoot");
					if ((GameMain.actorPlayer.flags & 0x40) == 0
							&& GameMain.damageCooldown <= 0) {
						if (traceLine(GameMain.actorPlayer)) {
							tmp = (toTargetX * toTargetX) + (toTargetY * toTargetY);
							// A shot needs a distance of 16 to 192 pixels.
							if (tmp > 192 * 192 || tmp < 16 * 16)
								break;

							if (GameData.randomRange(0, 100) < 85) {
								TileMap.spawnActor(8,
										GameMain.actorPlayer.posX, GameMain.actorPlayer.posY + 4, -1, -1, false);
								setState((byte) 7);
							}
						}
						/* Line of sight blocked: spawn at the blocking tile */
						else {
							tmp = (hitX - posX) * (hitX - posX) + (hitY - posY) * (hitY - posY);
							if (tmp > 192 * 192 || tmp < 16 * 16)
								break;

							Actor impact = TileMap.spawnActor(9, hitX,
									hitY + (12), -1, -1, false);

							setAnimOffset();
							if (impact != null) {
								impact.translate(animOffsetX, animOffsetY);
								impact.direction = 0;
							}
						}

						GameData.queueMusic(1);
						setHotspot(posX, posY);

						Actor shell = TileMap.spawnActor(12, posX,
								posY, -1, -1, false);
						if (shell != null)
							shell.direction = direction;
						flags |= 0x20;
					}
				}
				break;
			case 12:
				TileMap.spawnExplosion(posX, posY);
				break;
			/* Damage with the given amount */
			case 14:
				switch (kind) {
					case 17:
						adjustHealth(-arg);
						if (variant != 'Q') {
							if ((flags & 0x40) == 0)
								stateAnim.setAnimation((byte) 5);
						}
						break;
					case 20:
						if (variant != 'Q') {
							if ((flags & 0x40) == 0) {
								adjustHealth(-arg);
								if ((flags & 0x40) == 0) {
									velY = targetVelY = 0;
									velX = targetVelX = 0;
									flags &= ~0x200;
									stateAnim.setAnimation((byte) 51);
								}
							}
						}
						break;
				}
				break;
			/* Damage of 10 points */
			case 13:
				switch (kind) {
					case 20:
						adjustHealth(-10);
						if (variant != 'Q') {
							if ((flags & 0x40) == 0)
								stateAnim.setAnimation((byte) 51);
						}
						break;
					case 17:
						adjustHealth(-10);
						if (variant != 'Q') {
							if ((flags & 0x40) == 0)
								stateAnim.setAnimation((byte) 5);
						}
						break;
					case 18:
						flags |= 0x20;
						break;
				}
				break;

			case 15:
				frame = actionParam & 255;
				break;

			/* Spawn the actor given by actionParam */
			case 16:
				if (actionParam != -1) {
					Actor spawned = TileMap.spawnActor(actionParam, posX, posY + 8, -1, -1, false);
					if (spawned != null)
						spawned.owner = this;
				} else
					flags &= ~0x100;
				break;

			/* Push the player out vertically and check whether both level flags are set */
			case 17:
				if (GameMain.actorPlayer.posY > posY)
					GameMain.actorPlayer.posY = posY + this.hitBottom - GameMain.actorPlayer.hitTop - 1;
				else
					GameMain.actorPlayer.posY = posY + this.hitTop - GameMain.actorPlayer.hitBottom + 1;
				GameMain.actorPlayer.yFixed = GameMain.actorPlayer.posY << 8;

				if ((GameMain.flags & (GameMain.flagBit2 | GameMain.flagBit1)) == (GameMain.flagBit2 | GameMain.flagBit1)) {
					flags |= 0x20;
				} else
					GameMain.showPopup((byte) 46);
				break;
			/* One-time hint messages */
			case 18:
				if ((GameMain.flags & GameMain.flagBit16) == 0) {
					GameMain.flags |= GameMain.flagBit16;
					GameData.showDialogDefault(20, 128, 72, 5);
				}
				break;
			case 19:
				if ((GameMain.flags & GameMain.flagBit32) == 0) {
					GameMain.flags |= GameMain.flagBit32;
					GameData.showDialogDefault(21, 128, 72, 5);
				}
				break;
			case 20:
				GameMain.timerTicks = 128;
				setState((byte) 0);
				GameMain.actorPlayer.direction = 4;
				GameMain.spawnX = (short) (posX - 35);
				GameMain.spawnY = (short) (posY - 51);
				break;

			/* Health depends on the level */
			case 21:
				// Example: level 5 gives 100 health.
				if (GameMain.levelIndex == 12)
					health = 1000;
				else
					health = (short) (50 + GameMain.levelIndex * 10);
				break;
			case 22:
				actionAnim.loopCount = GameMain.armor;
				break;
			case 23:
				if (GameMain.ammo == 0)
					flags |= 0x20;
				else
					flags &= ~0x20;
				break;

			case 24:
				moveAlongFacing((short) 512, (short) 480);
				break;
			case 25:
				if (posY + this.hitBottom < GameMain.actorPlayer.posY + GameMain.actorPlayer.hitTop
						|| (GameMain.levelIndex == 10 && GameScreen.totalFrames == 96)) {
					flags &= ~0x20;
				}
				break;

			case 26:
				TileMap.spawnActor(104, posX, posY + 40, -1, -1, false);
				break;

			case 27:
				GameMain.popupTimer = 64;
				GameMain.popupText = (short) (actionParam & 255);
				GameMain.popupTarget = this;
				break;
			case 28:
				GameMain.letterbox = true;
				setState((byte) 0);
				break;

			case 29:
				if (GameMain.levelIndex == 5)
					GameData.showDialogDefault(34, 128, 72, 5);
				else if (GameMain.levelIndex == 10)
					GameData.showDialogDefault(36, 128, 72, 5);
				GameScreen.clearAllKeys();
				GameMain.letterbox = false;
				break;

			case 30:
				checkHotspot();
				break;

			/* Revive the player */
			case 31:
				if (GameMain.phase == 3
						|| GameMain.phase == 4)
					break;
				GameMain.actorPlayer.flags &= ~0x40;
				GameMain.actorPlayer.flags |= 0x80;
				GameMain.actorPlayer.overlayAnim.setAnimation((byte) 7);
				GameMain.actorPlayer.kind = 0;
				GameMain.changeHealth(200);
				GameMain.damageCooldown = 96;
				GameMain.aiming = false;
				// Reviving guarantees at least 25 rounds.
				if (GameMain.ammo < 25)
					GameMain.ammo = 25;

				GameMain.showPopup((byte) GameData.randomRange(24, 28));
				break;
			case 32:
				if (GameData.randomRange(0, 2) == 0) {
					GameMain.popupTimer = 64;
					GameMain.popupText = (byte) (14 + GameData.randomRange(0, 4));
					GameMain.popupTarget = this;
				}
				break;
			case 33:
				GameMain.alarmsRaised++;
				break;
			/* Throw a projectile toward the player */
			case 34: {
				GameMain.actionCooldown = 320;

				Actor grenade = TileMap.spawnActor(11, posX, posY, -1, -1, false);
				setSpawnAhead(80);

				if (grenade != null) {
					// The projectile covers the distance in about 18 frames. Example: 90 pixels
					// gives 5, which is 1280 in fixed point. Division truncates toward zero.
					grenade.velX = grenade.targetVelX = ((GameMain.actorPlayer.posX - posX) / 18) << 8;
					grenade.velY = grenade.targetVelY = ((GameMain.actorPlayer.posY - posY) / 18) << 8;
				}

				flags |= 0x20;
				break;
			}
			case 35:
				flags &= ~0x20;

				if (GameMain.actionCooldown == 0) {
					if ((GameMain.actorPlayer.flags & 0x40) == 0
							&& GameMain.damageCooldown <= 0) {
						/* Chance and range grow with the level */
						if (GameMain.levelIndex >= 3) {
							// The chance grows by 2 percent per level from 26. The range grows
							// from 192 squared by 1/24 per level. Example: level 12 gives 36864
							// plus 18432, which is 55296.
							if (GameData.randomRange(0, 100) <= 26 + (GameMain.levelIndex << 1)) {
								if (traceLine(GameMain.actorPlayer)) {
									tmp = (toTargetX * toTargetX) + (toTargetY * toTargetY);

									shotRangeSq = 192 * 192 + 192
											* 192 * GameMain.levelIndex
											/ 24;

									// Flag 0x20 is set only when the player is between 80 pixels
									// and that range away.
									if (tmp >= shotRangeSq || tmp <= 80 * 80)
										break;

									flags |= 0x20;
									break;
								}
							} else
								break;
						} else
							break;
					}
				}
				break;

			case 36:
				// The period shrinks as the player gets closer. Example: 80 pixels gives 16, so
				// frame 0x2c is set in 2 of every 16 frames, and at a period of 1 or 2 it is set
				// every frame.
				tmp = Math.abs(posX - GameMain.actorPlayer.posX) + Math.abs(posY - GameMain.actorPlayer.posY);
				tmp -= 16;
				tmp >>= 2;
				if (tmp < 1)
					tmp = 1;

				if ((GameScreen.totalFrames % tmp) < 2)
					frame = 0x2c;
				flags &= ~0x20;

				if ((flags & 0x2000) != 0)
					flags |= 0x20;
				break;

			/* Drain the player's health on contact */
			case 37:
				if ((flags & 0x2000) != 0 && GameMain.damageCooldown == 0) {
					flags &= ~0x2000;
					GameMain.changeHealth(-20);
					GameMain.damageCooldown = 32;
				}
				break;
			case 38:
				flags &= ~0x20;
				tmp = Math.abs(posX - GameMain.actorPlayer.posX) + Math.abs(posY - GameMain.actorPlayer.posY);
				if (tmp < 64 && GameData.randomRange(0, 1000) == 0)
					flags |= 0x20;
				break;
			case 39:
				GameMain.actorPlayer.posY += 8;
				GameMain.actorPlayer.yFixed = GameMain.actorPlayer.posY << 8;
				break;
			case 40:
				GameMain.showPopup(arg);
				break;
			case 41:
				GameMain.puzzlesLeft = 0;
				GameMain.flags |= GameMain.flagBit1;
				GameMain.phase = 6;
				GameMain.timerTicks = 32;
				break;
		}
	}

	/** Checks whether the player has what this obstacle (actionParam) requires. */
	private void tryUnlock() {
		switch (actionParam) {
			case 0:
				flags |= 0x20;
				break;
			case 1:
				// Keys are consumed on use, while cards only have to be owned.
				if (GameMain.doorKeys > 0) {
					GameMain.showPopup((byte) 29);
					GameMain.doorKeys--;
					flags |= 0x20;
					GameData.resetSlot(3, true);
				} else
					GameMain.showPopup((byte) 39);
				break;
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				// Each obstacle value needs that many cards. Example: value 4 needs 3 blue cards,
				// and value 9 needs 1 red card.
				if (GameMain.blueCards >= actionParam - 2 + 1) {
					GameMain.showPopup((byte) 30);
					flags |= 0x20;
				} else if (GameMain.blueCards == 0)
					GameMain.showPopup((byte) 40);
				else
					GameMain.showPopup((byte) 42);
				break;
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
				if (GameMain.redCards >= actionParam - 9 + 1) {
					GameMain.showPopup((byte) 31);
					flags |= 0x20;
				} else if (GameMain.redCards == 0)
					GameMain.showPopup((byte) 41);
				else
					GameMain.showPopup((byte) 43);
				break;
			case 15:
				if (GameMain.hasPass) {
					GameMain.showPopup((byte) 32);
					flags |= 0x20;
				} else
					GameMain.showPopup((byte) 44);
				break;
		}
	}

	/** Switches the player to the given state and its animations. */
	public final void setState(byte state) {
		// This changes the player's state, not this actor's. this is only used for mapType and for
		// facing the door. Requesting the current state does nothing.
		if (GameMain.actorPlayer.kind == state)
			return;
		GameMain.actorPlayer.kind = state;

		switch (state) {
			case 0:
				GameMain.actorPlayer.actionAnim.setAnimation((byte) 0);
				GameMain.actorPlayer.overlayAnim.setAnimation((byte) 7);
				GameMain.aiming = false;
				break;

			case 1:
				GameMain.actorPlayer.actionAnim.setAnimation((byte) 1);
				GameMain.actorPlayer.overlayAnim.setAnimation((byte) 8);
				GameMain.aiming = false;
				break;

			/* Opening a door */
			case 2:
				GameMain.showBar = true;
				GameMain.barValue = 0;

				GameMain.actorPlayer.actionAnim.setAnimation((byte) 2);
				GameMain.actorPlayer.overlayAnim.setAnimation((byte) 7);

				if (this.mapType == -1)
					GameMain.actorPlayer.faceToward(this);
				else
					GameMain.actorPlayer.direction = 0;
				break;

			case 3:
				GameMain.actorPlayer.actionAnim.setAnimation((byte) 3);
				GameMain.actorPlayer.overlayAnim.setAnimation((byte) 7);
				break;

			case 4:
				GameMain.actorPlayer.actionAnim.setAnimation((byte) 3);
				GameMain.actorPlayer.overlayAnim.setAnimation((byte) 8);
				break;

			case 5:
				GameMain.aiming = true;
				GameMain.acquireTarget(16);
				GameMain.actorPlayer.actionAnim.setAnimation((byte) 4);
				break;

			case 6:
				GameMain.actorPlayer.actionAnim.setAnimation((byte) 5);
				break;

			/* Hit, losing health by level */
			case 7:
				GameMain.hitsTaken++;
				GameMain.actorPlayer.actionAnim.setAnimation((byte) 9);
				GameMain.aiming = false;
				GameMain.chargeCounter = 0;
				GameMain.showBar = false;
				GameMain.barValue = -1;
				GameMain.changeHealth(-(33 + (GameMain.levelIndex << 1)));
				break;

			/* Dead */
			case 8:
				GameMain.actorPlayer.actionAnim.setAnimation((byte) 9);
				GameMain.actorPlayer.flags |= 0x40;
				if (GameMain.lives > 0) {
					GameMain.lives--;
					GameMain.phase = 1;
				} else {
					GameMain.effectActive = true;
					GameMain.phase = 2;
				}
				GameMain.timerTicks = 160;
				break;

			/* Dead */
			case 9:
				GameMain.actorPlayer.actionAnim.setAnimation((byte) 9);
				GameMain.actorPlayer.flags |= 0x40;
				// With lives left, the phase and timer are left unchanged.
				if (GameMain.lives > 0) {
					GameMain.lives--;
					break;
				}
				GameMain.effectActive = true;
				GameMain.phase = 2;
				GameMain.timerTicks = 160;
				break;

			/* Dead */
			case 10:
				GameMain.actorPlayer.actionAnim.setAnimation((byte) 0xc);
				GameMain.actorPlayer.flags |= 0x40;
				if (GameMain.lives > 0) {
					GameMain.lives--;
					GameMain.phase = 4;
				} else {
					GameMain.effectActive = true;
					GameMain.phase = 3;
				}
				GameMain.timerTicks = 129;
				break;

			/* Hit with a fixed health loss, ending in state 7 */
			case 11:
				// The player's state is stored as 7 even though state 11 was requested, so a
				// following request for 11 is not ignored.
				GameMain.actorPlayer.kind = 7;
				GameMain.hitsTaken++;
				GameMain.actorPlayer.actionAnim.setAnimation((byte) 9);
				GameMain.aiming = false;
				GameMain.chargeCounter = 0;
				GameMain.showBar = false;
				GameMain.barValue = -1;
				GameMain.changeHealth(-60);
				break;
		}
	}

	/** Records the hotspot and cancels popups 2 to 5. */
	public static final void setHotspot(int hotX, int hotY) {
		hotspotX = hotX;
		hotspotY = hotY;

		if (GameMain.popupText >= 2 && GameMain.popupText <= 5)
			GameMain.popupTimer = 0;
	}

	/** Sets flag 0x20 when the hotspot is within 192 pixels. */
	public final void checkHotspot() {
		flags &= ~0x20;

		// A hotspotX of -1 means there is no hotspot.
		if (hotspotX != -1) {
			deltaX = hotspotX - posX;
			deltaY = hotspotY - posY;
			if ((deltaX * deltaX) + (deltaY * deltaY) < 192 * 192) {
				if (GameMain.popupText >= 2 && GameMain.popupText <= 5)
					GameMain.popupTimer = 0;
				flags |= 0x20;
			}
		}
	}


}

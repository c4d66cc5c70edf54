/**
 * Interprets per-actor animation and behavior scripts stored as numbered labels in one static
 * bytecode buffer used by every runner. releaseBuffers empties it and loadScript appends a
 * resource's labels, returning the first new label index. Each instance keeps its own position:
 * animId relative to animOffset, frame as the byte offset in the label, a loop counter and a
 * one-level return point. execute resumes there, runs opcodes that change the Actor, GameMain and
 * TileMap until one ends the step, then writes the position back. Interpreter registers are
 * static, so accum carries over between calls and runners.
 */
public final class ScriptRunner {
  public static byte MODE_IDLE = 0;
  public static byte MODE_RUN = 1;
  public static byte MODE_HOLD = 2;

  /**
   * labelOffsets[i] is where label i starts; capacity is 4096 bytes and 255 labels.
   */
  private static byte[] bytecode;
  private static short[] labelOffsets;
  private static short labelCount;
  /**
   * Append cursors: next free byte and next free label index.
   */
  private static short codePos;
  private static boolean running;
  /**
   * Absolute label being run, animId plus animOffset masked to 0–255; segmentBase is its start,
   * and bytes are read at segmentBase + ip.
   */
  private static short jumpTarget;
  private static short ip;
  private static short segmentBase;
  private static short opcode;
  /**
   * Loaded by opcodes 184 and 185, read by 171, 186–189 and 195–198.
   */
  private static short accum;
  /**
   * Added to every label number a script names, so its code can address labels wherever its script
   * was loaded.
   */
  public byte animOffset;
  public byte animId;
  public byte frame;
  public byte loopCount;
  /**
   * Return point for opcodes 181 and 182; opcode 225 also writes it on the actor's actionAnim
   * runner.
   */
  public byte savedTarget;
  public byte savedIp;
  public byte savedLoop;
  public boolean playing = false;
  public boolean paused = false;
  private static short tmpHi;
  private static short tmpLo;

  public static final void releaseBuffers() {
    // Old buffers are dropped before the new ones are allocated, so the collector can reclaim them
    // first.
    bytecode = null;
    labelOffsets = null;
    System.gc();
    bytecode = new byte[4096];
    labelOffsets = new short[255];
    codePos = 0;
    labelCount = 0;
  }

  /**
   * Layout: byte 0 is the label count, then each label as an unsigned length byte and that many
   * code bytes. With labelCount 10 and a three-label script, labels 10, 11 and 12 are added and 10
   * is returned.
   */
  public static final byte loadScript(String script) {
    byte[] bytes = GameData.readResource(script);
    short pos = 1;
    byte labelTotal = bytes[0];
    for (int label = 0; label < labelTotal; label++) {
      int len = bytes[pos++] & 0xFF;
      labelOffsets[labelCount] = codePos;
      for (int j = 0; j < len; j++) {
        bytecode[codePos++] = bytes[pos++];
      }
      labelCount++;
    }
    System.gc();
    return (byte) (labelCount - labelTotal);
  }

  public ScriptRunner(int mode) {
  }

  /**
   * Selecting the animation already set keeps its position instead of restarting it.
   */
  public final void setAnimation(byte animation) {
    playing = true;
    if (animId != animation) {
      animId = animation;
      frame = 0;
    }
    paused = false;
  }

  public final void setAnimationAt(byte animation, byte index) {
    animId = animation;
    // The label base is read from Actor.resourceIds at the given index, and playback restarts at
    // offset 0.
    animOffset = (byte) Actor.resourceIds[index];
    playing = true;
    paused = false;
    frame = 0;
  }

  // Interprets script opcodes for the actor until one of them ends the step (e.g. by setting a frame).
  public final void execute(Actor actor) {
    if (playing && !paused) {
      running = true;
      segmentBase = 0;
      jumpTarget = (short) ((animId + animOffset) & 0xFF);
      ip = (short) (frame & 0xFF);

      segmentBase = labelOffsets[jumpTarget];
      do {
        opcode = bytecode[segmentBase + ip++];
        opcode &= 0xFF;
        // Opcodes 0–127 are frame numbers that set the actor's frame and end the step; 128–143 and
        // 144–159 carry kind or variant in their low four bits.
        if ((opcode & 0x80) == 0) {
          actor.frame = opcode & 0x7F;
          running = false;
        } else if ((opcode) >= 128 && (opcode) <= 143) {
          actor.kind = (byte) (opcode & 0xF);
        } else if ((opcode) >= 144 && (opcode) <= 159) {
          actor.variant = (byte) (opcode & 0xF);
        } else {

          switch (opcode) {
            case 160: {
              // 160 and 161 set frames 0–255 and 256–511 from one operand byte and end the step.
              actor.frame = bytecode[segmentBase + ip++] & 0xFF;
              running = false;
            }
            continue;

            case 161: {
              actor.frame = 256 + (bytecode[segmentBase + ip++] & 0xFF);
              running = false;
            }
            continue;

            case 162: {
              actor.kind = bytecode[segmentBase + ip++];
            }
            continue;

            case 163: {
              actor.variant = bytecode[segmentBase + ip++];
            }
            continue;

            case 164: {
              actor.rotate((byte) -1);
            }
            continue;

            case 165: {
              actor.rotate((byte) 1);
            }
            continue;

            case 166: {
              actor.rotate((byte) -2);
            }
            continue;

            case 220: {
              // If playing became false during the action, execute returns at once without writing
              // its position back.
              actor.runAction(bytecode[segmentBase + ip++], (byte) -1, (byte) -1);
              if (!playing) {
                return;
              }
              continue;
            }

            case 221: {
              // Java evaluates arguments left to right, so operand bytes are consumed in order;
              // missing arguments are -1.
              actor.runAction(bytecode[segmentBase + ip++], bytecode[segmentBase + ip++], (byte) -1);
              if (!playing) {
                return;
              }
              continue;
            }

            case 222: {
              actor.runAction(bytecode[segmentBase + ip++], bytecode[segmentBase + ip++], bytecode[segmentBase + ip++]);
              if (!playing) {
                return;
              }
              continue;
            }

            case 186: {
              // 186–189 take the amount from accum and 190–193 from an inline word; forward and
              // side follow actor.direction.
              setForwardTarget(actor, accum);
            }
            continue;

            case 187: {
              setSideTarget(actor, accum);
            }
            continue;

            case 188: {
              setForwardVelocity(actor, accum);
            }
            continue;

            case 189: {
              setSideVelocity(actor, accum);
            }
            continue;

            case 190: {
              setForwardTarget(actor, readWord());
            }
            continue;

            case 191: {
              setSideTarget(actor, readWord());
            }
            continue;

            case 192: {
              setForwardVelocity(actor, readWord());
            }
            continue;

            case 193: {
              setSideVelocity(actor, readWord());
            }
            continue;

            case 194: {
              actor.velY = 0;
              actor.targetVelY = 0;
              actor.velX = 0;
              actor.targetVelX = 0;
            }
            continue;

            case 195: {
              // Positions have 8 fraction bits, so accum 5 means 1280, five whole units.
              actor.xFixed = accum << 8;
            }
            continue;

            case 196: {
              actor.yFixed = accum << 8;
            }
            continue;

            case 197: {
              actor.xFixed += accum << 8;
            }
            continue;

            case 198: {
              actor.yFixed += accum << 8;
            }
            continue;

            case 215: {
              GameMain.popupTimer = 64;
              GameMain.popupText = bytecode[segmentBase + ip++];
              GameMain.popupTarget = actor;
            }
            continue;

            case 219: {
              GameMain.cameraTarget = actor;
            }
            continue;

            case 214: {
              GameMain.cameraTarget = GameMain.actorPlayer;
            }
            continue;

            case 184: {
              accum = readWord();
            }
            continue;

            case 185: {
              // Both bounds are inline words, read in order; the result keeps its low 16 bits.
              accum = (short) (GameData.randomRange(readWord(), readWord()) & 0xFFFF);
            }
            continue;

            case 225: {
              // Switches the actor's actionAnim runner to a new label, saving its current label
              // and offset in that runner's return point; if that runner is this one, the operand
              // is skipped.
              if (actor.actionAnim != this) {
                actor.actionAnim.savedTarget = actor.actionAnim.animId;
                actor.actionAnim.savedIp = (byte) (actor.actionAnim.frame & 0xFF);
                actor.actionAnim.frame = 0;
                actor.actionAnim.animId = bytecode[segmentBase + ip++];
                actor.actionAnim.paused = false;
              } else {
                ip++;
              }
            }
            continue;

            case 228: {
              // 228 and 241 relocate the actor, clear flag 2048 and set 512 and 1024; 228 also
              // restarts actionAnim at label 0.
              TileMap.placeActor(actor, bytecode[segmentBase + ip++]);
              actor.actionAnim.setAnimation((byte) 0);
              actor.flags &= 0xFFFFF7FF;
              actor.flags |= 1536;
            }
            continue;

            case 227: {
              TileMap.placeActor(actor, bytecode[segmentBase + ip++]);
              actor.flags &= 0xFFFFF3FF;
              actor.actionAnim.setAnimation((byte) 0);
            }

            case 230: {
              actor.flags |= 512;
            }
            continue;

            case 229: {
              // 229 waits: while flag 2048 is clear, ip steps back onto this opcode and the step
              // ends, so the next call tests it again. Once the flag is set, actionAnim switches
              // to label 15 unless flag 1024 is set.
              if ((actor.flags & 2048) == 0) {
                running = false;
                ip--;
              } else if ((actor.flags & 1024) == 0) {
                actor.actionAnim.setAnimation((byte) 15);
              }
            }
            continue;

            case 231: {
              actor.flags &= 0xFFFFFDFF;
            }
            continue;

            case 233: {
              // 233 and 234 store a test against the player in flag 32, the condition bit read by
              // 175–178.
              if (actor.inViewCone(GameMain.actorPlayer, 7)) {
                actor.flags |= 32;
              } else {
                actor.flags &= 0xFFFFFFDF;
              }
            }
            continue;

            case 234: {
              if (actor.traceLine(GameMain.actorPlayer)) {
                actor.flags |= 32;
              } else {
                actor.flags &= 0xFFFFFFDF;
              }
            }
            continue;

            case 223: {
              // 223 waits until actor flag 8192 is set and 224 until it is clear; 200 and 207 set
              // and clear it.
              if ((actor.flags & 8192) == 0) {
                running = false;
                ip--;
              }
            }
            continue;

            case 224: {
              if ((actor.flags & 8192) != 0) {
                running = false;
                ip--;
              }
            }
            continue;

            case 247: {
              actor.actionAnim.paused = true;
            }
            continue;

            case 248: {
              actor.actionAnim.paused = false;
            }
            continue;

            case 251: {
              // The overlay takes this runner's label base, replacing the one setAnimationAt read.
              actor.overlayAnim.setAnimationAt(bytecode[segmentBase + ip++], (byte) 2);
              actor.overlayAnim.animOffset = animOffset;
            }
            continue;

            case 252: {
              // Steps back two bytes, over the operand and the opcode, so the variant test repeats
              // on the next call.
              if (actor.variant != bytecode[segmentBase + ip++]) {
                ip -= 2;
                running = false;
              }
            }
            continue;

            case 180:
            case 179: {
              // 179 jumps to the start of a label named relative to animOffset; 180 also reads the
              // start offset from the next byte. ip is replaced, so it needs no advance past the
              // operands.
              jumpTarget = (short) ((byte) (bytecode[segmentBase + ip] + animOffset) & 0xFF);
              if (opcode == 180) {
                ip = bytecode[segmentBase + ip + 1];
              } else {
                ip = 0;
              }
              segmentBase = labelOffsets[jumpTarget];
            }
            continue;

            case 172: {
              // While loopCount is nonzero, it is decremented and ip jumps by the signed offset
              // measured from the offset byte; at zero the byte is skipped. With loopCount 2 the
              // jump is taken twice, then execution falls through.
              if (loopCount == 0) {
                ip++;
              } else {
                loopCount--;
                ip += bytecode[segmentBase + ip];
              }
            }
            continue;

            case 208: {
              // 208 and 209 set and clear the GameMain.flags bit the operand names; 210 jumps by
              // the next offset when it is set and 211 when it is clear, otherwise skipping that
              // byte.
              GameMain.flags |= 1 << (bytecode[segmentBase + ip++] & 0xFF);
            }
            continue;

            case 209: {
              GameMain.flags &= ~(1 << (bytecode[segmentBase + ip++] & 0xFF));
            }
            continue;

            case 210: {
              if ((GameMain.flags & 1 << (bytecode[segmentBase + ip++] & 0xFF)) == 0) {
                ip++;
              } else {
                ip += bytecode[segmentBase + ip];
              }
            }
            continue;

            case 211: {
              if ((GameMain.flags & 1 << (bytecode[segmentBase + ip++] & 0xFF)) != 0) {
                ip++;
              } else {

                ip += bytecode[segmentBase + ip];
              }
            }
            continue;

            case 212: {
              // 212 waits while the actor is on screen.
              if (actor.onScreen) {
                ip--;
                running = false;
              }
            }
            continue;

            case 213: {
              // Sets flag 32 when a random value from 0 to 255 is at most the operand, so larger
              // operands make it likelier.
              if (GameData.randomRange(0, 255) <= (bytecode[segmentBase + ip++] & 0xFF)) {
                actor.flags |= 32;
              } else {
                actor.flags &= 0xFFFFFFDF;
              }
            }
            continue;

            case 242: {
              actor.faceToward(GameMain.actorPlayer);
            }
            continue;

            case 173: {
              actor.flags &= 0xFFFFFFDF;
            }
            continue;

            case 181: {
              // 181 saves the caller's label relative to animOffset, the offset past the operand
              // and loopCount, then starts the callee at 0. There is one return point, so a call
              // before the matching 182 replaces it.
              savedTarget = (byte) (jumpTarget - animOffset);
              jumpTarget = (short) ((byte) (bytecode[segmentBase + ip++] + animOffset) & 0xFF);
              savedIp = (byte) (ip & 0xFF);
              ip = 0;
              savedLoop = loopCount;
              segmentBase = labelOffsets[jumpTarget];
            }
            continue;

            case 182: {
              jumpTarget = (short) ((byte) (savedTarget + animOffset) & 0xFF);
              ip = savedIp;
              loopCount = savedLoop;
              segmentBase = labelOffsets[jumpTarget];
            }
            continue;

            case 200: {
              actor.flags |= 8192;
            }
            continue;

            case 207: {
              actor.flags &= 0xFFFFDFFF;
            }
            continue;

            case 168: {
              actor.direction = bytecode[segmentBase + ip++];
            }
            continue;

            case 254: {
              actor.actionParam = bytecode[segmentBase + ip++];
            }
            continue;

            case 169: {
              // Jumps by the signed offset, measured from the offset byte itself.
              ip += bytecode[segmentBase + ip];
            }
            break;

            case 226: {
              actor.flags |= readWord();
            }
            continue;

            case 253: {
              actor.flags &= ~readWord();
            }
            continue;

            case 199: {
              actor.yOffset = bytecode[segmentBase + ip++];
            }
            continue;

            case 206: {
              // Resets the actor and returns without writing back the position.
              actor.reset();
            }
            return;

            case 201: {
              actor.hitLeft = bytecode[segmentBase + ip++];
              actor.hitRight = bytecode[segmentBase + ip++];
              actor.hitTop = bytecode[segmentBase + ip++];
              actor.hitBottom = bytecode[segmentBase + ip++];
            }
            continue;

            case 235: {
              actor.flags |= 512;
              // 235 sets flag 512 and aims at the player or, within a Manhattan distance of 32, at
              // a random point up to 48 away on each axis around the player.
              if (Math.abs(GameMain.actorPlayer.posX - actor.posX) + Math.abs(GameMain.actorPlayer.posY - actor.posY) < 32) {
                actor.targetX = GameMain.actorPlayer.posX + GameData.randomRange(-48, 48);
                actor.targetY = GameMain.actorPlayer.posY + GameData.randomRange(-48, 48);
              } else {
                actor.targetX = GameMain.actorPlayer.posX;
                actor.targetY = GameMain.actorPlayer.posY;
              }
            }
            continue;

            case 236: {
              // 236 pauses faceAnim and saves the target; 237 unpauses and restores it.
              actor.faceAnim.paused = true;
              actor.savedTargetX = actor.targetX;
              actor.savedTargetY = actor.targetY;
            }
            continue;

            case 237: {
              actor.faceAnim.paused = false;
              actor.targetX = actor.savedTargetX;
              actor.targetY = actor.savedTargetY;
            }
            continue;

            case 241: {
              TileMap.findNearestSpawn(actor);
              actor.flags &= 0xFFFFF7FF;
              actor.flags |= 1536;
            }
            continue;

            case 202: {
              actor.engaged = false;
            }
            continue;

            case 203: {
              actor.engaged = true;
            }
            continue;

            case 243: {
              actor.health = bytecode[segmentBase + ip++];
            }
            continue;

            case 244: {
              TileMap.spawnActor(8, actor.posX, actor.posY + 4, -1, -1, false);
            }
            continue;

            case 245: {
              // Tile coordinates are the actor's position shifted right by 4, plus signed offsets;
              // the four operand bytes are read in argument order.
              TileMap.clearBlockRect((actor.posX >> 4) + bytecode[segmentBase + ip++], (actor.posY >> 4) + bytecode[segmentBase + ip++], bytecode[segmentBase + ip++], bytecode[segmentBase + ip++]);
            }
            continue;

            case 246: {
              TileMap.setBlockRect((actor.posX >> 4) + bytecode[segmentBase + ip++], (actor.posY >> 4) + bytecode[segmentBase + ip++], bytecode[segmentBase + ip++], bytecode[segmentBase + ip++]);
            }
            continue;

            case 177: {
              // 177 jumps by the offset when flag 32 is set and 178 when it is clear; otherwise
              // the offset byte is skipped.
              if ((actor.flags & 32) == 0) {
                ip++;
              } else {
                ip += bytecode[segmentBase + ip];
              }
            }
            continue;

            case 178: {
              if ((actor.flags & 32) != 0) {
                ip++;
              } else {
                ip += bytecode[segmentBase + ip];
              }
            }
            continue;

            case 175: {
              if ((actor.flags & 32) != 0) {
                // 175 and 176 wait while flag 32 is set or clear, retrying this opcode on the next
                // call.
                ip--;
                running = false;
              }
            }
            continue;

            case 176: {
              if ((actor.flags & 32) == 0) {
                ip--;
                running = false;
              }
            }
            continue;

            case 183: {
              // ip already points past this opcode, so the next call continues after it.
              running = false;
            }
            continue;

            case 250: {
              actor.secondaryFrame++;
            }
            continue;

            case 249: {
              actor.secondaryFrame = (short) (bytecode[segmentBase + ip++] & 0xFF);
            }
            continue;

            case 255: {
              actor.mapType = bytecode[segmentBase + ip++];
            }
            continue;

            case 174: {
              actor.flags |= 32;
            }
            continue;

            case 216: {
              ip++;
            }
            continue;

            case 218: {
              GameData.queueMusic(bytecode[segmentBase + ip++]);
            }
            continue;

            case 232: {
              // Shifting by 8 keeps the high byte, e.g. 0x0300 gives 3.
              actor.maxSpeed = readWord() >> 4 >> 4;
            }
            continue;

            case 171: {
              // 171 takes the loop count from accum's low byte and 170 from the operand.
              loopCount = (byte) (accum & 0xFF);
            }
            continue;

            case 170: {
              loopCount = bytecode[segmentBase + ip++];
            }
            continue;
          }

        }
      } while (running);

      // frame keeps only 8 bits, so a step can end only within the first 256 bytes of a label.
      animId = (byte) (jumpTarget - animOffset);
      frame = (byte) (ip & 0xFF);
    }
  }

  // Reads a big-endian 16-bit operand from the script.
  private static short readWord() {
    tmpHi = bytecode[segmentBase + ip++];
    tmpLo = bytecode[segmentBase + ip++];
    // E.g. bytes 0x01, 0x2C give 300; ip advances by two.
    return (short) (((tmpHi & 0xFF) << 8) | (tmpLo & 0xFF));
  }

  public final void stop() {
    // Resets to label 0, offset 0; execute does nothing until setAnimation or setAnimationAt runs.
    playing = false;
    animId = 0;
    frame = 0;
  }

  private static void setForwardVelocity(Actor actor, short amount) {
    // Directions 0, 2, 4 and 6 point along -Y, +X, +Y and -X; any other value changes nothing.
    // E.g. direction 6 with amount 3 sets velX to -3.
    switch (actor.direction) {
      case 0:
      actor.velY = -amount;
      break;

      case 2:
      actor.velX = amount;
      break;

      case 4:
      actor.velY = amount;
      break;

      case 6:
      actor.velX = -amount;
      break;
    }
  }

  private static void setSideVelocity(Actor actor, short amount) {
    // Side axis: direction 6 with amount 3 sets velY to -3.
    switch (actor.direction) {
      case 0:
      actor.velX = amount;
      break;

      case 2:
      actor.velY = amount;
      break;

      case 4:
      actor.velX = -amount;
      break;

      case 6:
      actor.velY = -amount;
      break;
    }
  }

  private static void setForwardTarget(Actor actor, short amount) {
    // Same axes as setForwardVelocity, writing target velocities instead.
    switch (actor.direction) {
      case 0:
      actor.targetVelY = -amount;
      break;

      case 2:
      actor.targetVelX = amount;
      break;

      case 4:
      actor.targetVelY = amount;
      break;

      case 6:
      actor.targetVelX = -amount;
      break;
    }
  }

  private static void setSideTarget(Actor actor, short amount) {
    switch (actor.direction) {
      case 0:
      actor.targetVelX = amount;
      break;

      case 2:
      actor.targetVelY = amount;
      break;

      case 4:
      actor.targetVelX = -amount;
      break;

      case 6:
      actor.targetVelY = -amount;
      break;
    }
  }
}

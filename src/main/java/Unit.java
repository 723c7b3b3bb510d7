/**
 * Simulates one game entity per instance. The kind field chooses which branch of onEnter, tick,
 * setPhase and tryHit runs. readState loads a unit from level bytes and onEnter starts it. Each
 * frame, tick clears its cell mark, runs the kind's update method, applies velX, offsetY, velY and
 * accelY, and marks the new cell, while stepFrame draws it and advances the animation. setPhase
 * stores a behavior phase and calls the kind's enter method, which mostly picks an animation
 * through setAction; setAction loads that action's motion with loadFrameStats. Hits pass through
 * findNeighbor into tryHit, or through tryHitLeader, and static fields such as leader, target,
 * stackLevel, itemCounts, selectedKind and summons are shared by all units.
 */
public final class Unit {

    /**
     * Shared by all units. It is set by the leader's airborne jump branch when that branch carries
     * the leader onto a small-type tile.
     */
    static boolean recalled;
    /**
     * Four counters indexed by pickup action 0 to 3. The first constructor call creates them and
     * all units share them. attackTarget increments them, cycleKind skips empty slots, and the
     * leader spends slot 3 one at a time to heal.
     */
    static int[] itemCounts;
    // positions are fixed-point with 8 fractional bits
    int posX;
    /**
     * Drawn vertical position. depthY is the ground line the unit stands on, and the gap between
     * the two is what heightAboveGround reports. Ground-walking kinds copy depthY into posY each
     * tick.
     */
    int posY;
    /**
     * Ground line, in the same fixed-point form. updateCell maps posX and depthY, not posY, to the
     * grid, so a raised unit keeps the cell beneath it. faceTowards compares depthY as well.
     */
    int depthY;
    /**
     * targetX and targetY hold a grid cell for withinRange, stepPath and tryChase. Block, pot and
     * bomb code uses targetY as a fixed-point Y level, and leader phases 16 and 23 use both as a
     * fixed-point probe point.
     */
    int targetX;
    int targetY;
    /**
     * Grid cell recomputed by updateCell. Some leader phases and the boss's strike actions
     * overwrite it to probe or strike another cell.
     */
    int cellX;
    int cellY;
    /**
     * Per-tick deltas added by tick: velX goes to posX and velY only to posY. offsetY goes to both
     * posY and depthY, so ground-plane motion moves the ground line too. loadFrameStats refills
     * these values from the current action's motion table.
     */
    int velX;
    int velY;
    int offsetY;
    /**
     * Added to velY each tick, but only for the kinds that integrate it: 0, 4, 5, 9, 13 and 24.
     */
    int accelY;
    /**
     * Hit points. tryHit and tryHitLeader subtract from them, and healing the leader caps them at
     * maxEnergy.
     */
    byte energy;
    /**
     * Set by the leader's onEnter from WorldMap.levelIndex: 6 for levels 0 to 2, 8 for levels 3
     * and 4, and 10 for any later level.
     */
    public static byte maxEnergy = 6;
    /**
     * Ticks of immunity left, counted down once per tick. findNeighbor and tryHitLeader pass over
     * targets whose cooldown is above zero. Enemy hits set it to 10 and hits on the leader set it
     * to 30.
     */
    byte cooldown;
    /**
     * flags[0] mirrors the sprite and negates the loaded velX. setAlive keeps flags[1] and
     * flags[3] opposite. flags[2] is only carried through readState, writeState and reset.
     */
    boolean[] flags;
    /**
     * Fifteen parameter bytes copied from level data by readState. Each kind reuses them as
     * switches, path codes, zone bounds and entry codes. reset fills them with -1, which isArgSet
     * reads as false.
     */
    byte[] args;
    /**
     * Selects the sprite set WorldMap.sprites[kind] and every kind-specific branch.
     */
    int kind;
    int frameIndex;
    /**
     * Index into the animation tables. setAction sets its low bit when dirBits has bit 2, so
     * actions come in even/odd pairs and most code tests action & 0xfe.
     */
    int action;
    int animStep;
    byte frameTimer;
    /**
     * Set when the animation wraps back to step 0. setAction clears it each time it starts an
     * animation.
     */
    boolean animDone;
    Animation anim;
    /**
     * Four facing bits. Bit 1 or 4 picks the X direction, with 1 toward smaller posX as
     * faceTowards shows. Bit 8 or 2 picks the depth direction, with 8 toward smaller depthY. The
     * diagonal facings are 3, 6, 9 and 12, and 15 minus a facing gives its reverse: 15 - 9 = 6.
     */
    byte dirBits;
    /**
     * Facing recorded at the last check. setAction restarts an unchanged action when this differs
     * from dirBits.
     */
    byte prevDirBits;
    /**
     * Ticks since setAction last started an animation. tick increments it, and timed steps compare
     * it to fixed counts.
     */
    int ticks;
    /**
     * Behavior state, interpreted per kind. setPhase stores it, keeps prevPhase and phaseTicks
     * alongside it, and calls the kind's enter method.
     */
    int phase;
    int prevPhase;
    int phaseTicks;
    /**
     * Identifier written into the map cell while marksCell is set. unitAt and WorldMap.getEntity
     * recover the unit from the tile's upper bits.
     */
    int tag;
    short poolSlot;
    /**
     * Next path code for stepPath to use. It is counted modulo the code count stored in args.
     */
    int pathIndex;
    /**
     * When true, tick lifts this unit's tag from its old cell before moving and writes it into the
     * new cell afterwards. Other units then find it through the tile's 0x80 bit. Kind 8 marks a
     * region instead of a single cell.
     */
    boolean marksCell;
    /**
     * Per-kind counter. It holds stack height for blocks, hits taken for kind 3, the variant for
     * kind 28, the switch type for kind 21, the next action for kind 9 and the mode for kind 15.
     */
    int subPhase;
    /**
     * Latched state of kind 21 and kind 8 units. updateTrigger counts a present entry as ready
     * only when this is set.
     */
    boolean hasStruck;
    /**
     * Bit 0 is tested when kind 12 and kind 17 units hit gates, bombs and kind 21 switches. A kind
     * 21 switch in its action pair 10 sets this bit on a passing kind 12 unit.
     */
    byte bonusFlags;
    /**
     * Partner unit: the carrier of a lifted object, the rider of a platform, the neighbour in a
     * block stack, or the boss a shot came from. Most links are made in both directions, so code
     * clears both sides.
     */
    Unit linked;
    /**
     * Object the leader is lifting or carrying. attackTarget and phase 23 set it, and phase 8
     * reads its kind to decide how to put it down.
     */
    static Unit target;
    /**
     * Unit that last hit this one, set by tryHit and tryHitLeader. The enter methods turn from its
     * facing, and takeBossHit reads its kind.
     */
    Unit other;
    /**
     * Kind 32 companion made by spawnSub. A falling rock removes it on landing.
     */
    Unit subUnit;
    /**
     * Pickup the leader collected last. It is moved above the leader, selects the message in phase
     * 14, and is removed when that phase ends.
     */
    static Unit lastSpawned;
    /**
     * The kind 0 unit, set by its own onEnter. Enemy zones, chases and hits are all measured
     * against it.
     */
    static Unit leader;
    static byte stance = 0;
    /**
     * Number of blocks under the leader. Each level is 6 pixels, which is 1536 in fixed point.
     */
    static int stackLevel = 0;
    /**
     * When true, the action key does not start the swing phase 12.
     */
    public static boolean holdPosition = false;
    /**
     * Packed cell, (x << 16) + y, recorded when a jump starts on large-type terrain or on tile 21.
     */
    static int lastSafeCell = 0;
    /**
     * Cell nine steps from a grip, on the leader's side. The climb counts steps from it.
     */
    static int anchorX;
    static int anchorY;
    /**
     * Current item slot, 0 to 3, or -1 when none is selected.
     */
    static byte selectedKind = -1;
    /**
     * Consecutive leader ticks with an unchanged facing. In riding phase 9 the leader needs more
     * than 10 of them to step off the platform.
     */
    static int stableTicks = 0;
    /**
     * Set on entry by a type 8 kind 21 switch whose args[0] is not negative. It is cleared when
     * that switch is struck by a unit with bonusFlags bit 0.
     */
    static boolean unlit = false;
    /**
     * Pixel lifts for the grip climb. stepOffsetsA is indexed by frameIndex minus 80 and
     * stepOffsetsB by frameIndex minus 70, so each frame range must stay within five entries.
     */
    public static final int[] stepOffsetsA = {-4, 5, 9, 6, -2};
    public static final int[] stepOffsetsB = {-12, -5, 0, -5, -17};
    /**
     * Chase distance |dx| + |dy| stored by tryChase.
     */
    int gap = 0;
    /**
     * Tags of entries the next room switch keeps, copied from that switch's args[8] to args[10].
     */
    static int keepTagA = -1;
    static int keepTagB = -1;
    static int keepTagC = -1;
    static byte savedOffset = 0;
    /**
     * Boss units indexed by their args[0]. onEnter fills the slots, and slots are emptied as the
     * boss loses energy.
     */
    static Unit[] summons = new Unit[3];

    /**
     * Allocates the per-unit arrays. itemCounts is created only on the first construction, so all
     * units share one set of counts.
     */
    public Unit() {
        args = new byte[15];
        flags = new boolean[4];
        if (itemCounts == null) {
            itemCounts = new int[4];
        }
    }

    /**
     * Binds the kind and its sprite set and zeroes the position. action 0 is stored directly, so
     * no frame or motion is loaded until setAction runs.
     */
    final void setKind(int k) {
        kind = k;
        anim = WorldMap.sprites[kind];
        action = 0;
        setAlive(true);
        posY = 0;
        posX = 0;
    }

    /**
     * Decodes one record: two skipped bytes, then kind, action, a flag byte, an arg count, X and Y
     * as unsigned 16-bit pixel values, and the args. For example, flag byte 0x01 with action 5
     * gives flags[0] true and dirBits 4 | 2 = 6. X bytes 0x00 0x10 give posX 16 << 8 = 4096.
     */
    final void readState(byte[] data, int offset) {
        offset += 2;
        kind = data[offset++];
        anim = WorldMap.sprites[kind];
        action = data[offset++];
        byte b = data[offset++];
        flags[0] = (b & 0x01) != 0;
        flags[1] = (b & 0x02) != 0;
        flags[2] = (b & 0x04) != 0;
        flags[3] = (b & 0x08) != 0;
        // Facing is rebuilt from the mirror flag and the action's low bit, the same bits that
        // setAction ties together.
        if (flags[0]) {
            dirBits = 4;
        } else {
            dirBits = 1;
        }
        if ((action & 1) == 0) {
            dirBits |= 8;
        } else {
            dirBits |= 2;
        }
        // Every loaded unit is marked alive, whatever its stored bit says.
        if (!flags[3]) {
            flags[3] = true;
        }
        byte argCount = data[offset++];
        posX = WorldMap.readUnsignedShort(data, offset) << 8;
        offset += 2;
        posY = WorldMap.readUnsignedShort(data, offset) << 8;
        offset += 2;
        // argCount must not exceed 15, the length of args, or arraycopy throws.
        if (argCount > 0) {
            System.arraycopy(data, offset, args, 0, argCount);
        }
    }

    /**
     * Writes only action, flags and position into the record layout that readState reads. The
     * header bytes, kind, arg count and args are left untouched. Positions lose their 8 fraction
     * bits and are stored as 16-bit pixels, so posX 4096 becomes the bytes 0x00 0x10.
     */
    final void writeState(byte[] data, int offset) {
        offset += 3;
        data[offset++] = (byte) action;
        byte b = 0;
        if (flags[0]) {
            b = 1;
        }
        if (flags[1]) {
            b = (byte) (b + 2);
        }
        if (flags[2]) {
            b = (byte) (b + 4);
        }
        if (flags[3]) {
            b = (byte) (b + 8);
        }
        data[offset++] = b;
        // Skips the arg count byte.
        offset++;
        int pixels = posX >> 8;
        data[offset++] = (byte) (pixels >> 8);
        data[offset++] = (byte) pixels;
        pixels = posY >> 8;
        data[offset++] = (byte) (pixels >> 8);
        data[offset] = (byte) pixels;
    }

    final void setAction(int action, boolean restart) {
        // Facing bit 2 forces the odd member of the action pair, so callers pass the even base
        // action.
        if ((dirBits & 2) != 0) {
            action |= 1;
        }
        // With restart false, an unchanged action and facing keep the animation running. Passing
        // true always restarts it from step 0.
        if (action == this.action && !restart && prevDirBits == dirBits) {
            return;
        }
        // Kind 5 keeps its mirror flag; every other kind takes it from facing bit 4.
        if (kind != 5) {
            flags[0] = (dirBits & 4) != 0;
        }
        // A restart resets ticks, animDone and the step counter, then loads the first frame and
        // the action's motion.
        ticks = 0;
        animDone = false;
        this.action = action;
        animStep = 0;
        frameTimer = 0;
        frameIndex = anim.frameAt(this.action, animStep);
        loadFrameStats();
    }

    /**
     * Each bit of motionMask[action] selects one of four values stored at motion[action * 4 + n]:
     * bit 0 velX, bit 1 offsetY, bit 2 velY, bit 3 accelY. A value whose bit is clear keeps what
     * it held, so callers often zero velX and offsetY themselves.
     */
    final void loadFrameStats() {
        byte b;
        if (((b = anim.motionMask[action]) & 0x01) != 0) {
            velX = anim.motion[action << 2];
            // Mirrored units move toward smaller X.
            if (flags[0]) {
                velX = -velX;
            }
        }
        if ((b & 0x02) != 0) {
            offsetY = anim.motion[(action << 2) + 1];
        }
        if ((b & 0x04) != 0) {
            velY = anim.motion[(action << 2) + 2];
        }
        if ((b & 0x08) != 0) {
            accelY = anim.motion[(action << 2) + 3];
        }
    }

    /**
     * Converts the fixed-point position to screen pixels relative to the camera, draws the frame,
     * then advances the animation timer.
     */
    final void stepFrame(int camX, int camY) {
        try {
            camX = (posX >> 8) - camX;
            camY = (posY >> 8) - camY;
            anim.draw(camX, camY, flags[0], frameIndex);
            if (GameCanvas.entitiesFrozen || GameCanvas.showingMessage
                    || GameCanvas.showingDialog) {
                return;
            }
            // frameTimes keeps two entries per step, and the second is the step's duration in
            // ticks. Drawing continues while entities are frozen or a message or dialog shows,
            // but frames do not advance.
            if (++frameTimer < anim.frameTimes[action][(animStep << 1) + 1]) {
                return;
            }
            // With frameCounts 3, the steps run 0, 1, 2; the tick that ends step 2 wraps back to 0
            // and sets animDone.
            animStep++;
            if (animStep > anim.frameCounts[action] - 1) {
                animStep = 0;
                animDone = true;
            }
            frameIndex = anim.frameAt(action, animStep);
            frameTimer = 0;
        } catch (Exception _ex) {
        }
    }

    /**
     * A unit at larger posX and larger depthY than other gets 1 | 8 = 9. Equal values choose 4 and
     * 2.
     */
    final void faceTowards(Unit other) {
        if (other == null) {
            return;
        }
        if (posX > other.posX) {
            dirBits = 1;
        } else {
            dirBits = 4;
        }
        if (depthY > other.depthY) {
            dirBits |= 8;
        } else {
            dirBits |= 2;
        }
    }

    /**
     * Uses this unit's sprite hitbox as an inZone box. hitbox[0] and hitbox[1] bound the X offset,
     * and hitbox[3] and hitbox[2] bound the depth offset, so growing hitbox[2] extends the far
     * depth edge.
     */
    final boolean overlaps(Unit other) {
        return inZone(other, anim.hitbox[0], anim.hitbox[1], anim.hitbox[3], anim.hitbox[2]);
    }

    /**
     * Restarts the loaded action, sets the ground line to posY and finds the cell. It then applies
     * the kind's starting energy, phase and flags.
     */
    final void onEnter() {
        setAction(action, true);
        depthY = posY;
        updateCell();
        switch (kind) {
            case 0:
                marksCell = true;
                // Levels 0 to 2 give 6 energy, levels 3 and 4 give 8, and later levels give 10.
                if (WorldMap.levelIndex != 0 && WorldMap.levelIndex != 1
                        && WorldMap.levelIndex != 2) {
                    if (WorldMap.levelIndex != 3 && WorldMap.levelIndex != 4) {
                        maxEnergy = 10;
                    } else {
                        maxEnergy = 8;
                    }
                } else {
                    maxEnergy = 6;
                }
                energy = maxEnergy;
                // The leader registers itself as the camera focus and the static leader before its
                // first phase.
                WorldMap.setFocus(this);
                leader = this;
                setPhase(0);
                GameCanvas.needsRedraw = true;
                return;

            case 1:
                marksCell = true;
                // args[2] of zero starts phase 2; anything else starts the path-following phase 3.
                // args[0] set gives 5 energy instead of 3.
                if (args[2] == 0) {
                    setPhase(2);
                } else {
                    setPhase(3);
                }
                if (isArgSet(0)) {
                    energy = 5;
                    return;
                }
                energy = 3;
                return;

            case 2:
                marksCell = true;
                // args[0] set gives the teleporting variant, with 4 energy and phase 2. Otherwise
                // the unit has 2 energy and starts in phase 4.
                if (isArgSet(0)) {
                    energy = 4;
                    setPhase(2);
                    return;
                }
                setPhase(4);
                energy = 2;
                return;

            case 3:
                marksCell = true;
                subPhase = 0;
                // Energy comes from args[0]. A nonzero args[3] starts the path-following phase 8,
                // which reads its path codes from args[2] onward.
                energy = args[0];
                if (args[3] == 0) {
                    setPhase(3);
                    return;
                }
                setPhase(8);
                return;

            case 4:
                // Starts 10 pixels above its ground line.
                posY -= 2560;
                energy = args[0];
                setPhase(0);
                return;

            case 5:
                marksCell = true;
                // The entry action is kept in args[0] as the block's action base.
                args[0] = (byte) action;
                setPhase(0);
                subPhase = 0;
                return;

            case 6:
                setAction(2, false);
                return;

            case 8:
                marksCell = true;
                // args[6] is half the entry action and selects the action pairs used in
                // enterGatePhase.
                args[6] = (byte) (action >> 1);
                setPhase(args[0]);
                return;

            case 9:
                marksCell = true;
                subPhase = 6;
                // An even action of 0 starts along the path codes right away; args[1] holds their
                // count.
                if ((action & 0xfe) == 0) {
                    stepPath(1, action & 0xfe);
                    return;
                }
                break;

            case 10:
                marksCell = true;
                return;

            case 13:
                marksCell = true;
                return;

            case 14:
                prevDirBits = dirBits;
                // The ground line moves 48 pixels further for action pair 0 and 72 pixels
                // otherwise.
                if ((action & 0xfe) == 0) {
                    depthY += 12288;
                    return;
                }
                depthY += 18432;
                return;

            case 15:
                depthY = 268369920;
                // The entry action is kept in subPhase as the mode updateSign reads.
                subPhase = action;
                setAction(2, true);
                return;

            case 17:
                bonusFlags = 1;
                return;

            case 18:
                marksCell = true;
                dirBits = 0;
                return;

            case 19:
                // args[7] marks a one-shot trigger unless the entry action was 2; updateTrigger
                // removes one-shot triggers after they fire.
                setArg(7, action != 2);
                setPhase(0);
                setAction(4, true);
                return;

            case 20:
                setPhase(0);
                setAction(2, true);
                return;

            case 21:
                marksCell = true;
                // subPhase keeps the action with its low two bits cleared, as the switch type.
                // Type 0 stops marking its cell and gets a ground line of -1.
                subPhase = action & 0xfc;
                if (subPhase == 0) {
                    depthY = -1;
                    marksCell = false;
                    return;
                }
                if (subPhase == 8) {
                    // Type 8 starts with bonusFlags bit 0 when the action's low bits are above 1.
                    // With args[0] not negative it also sets unlit.
                    if ((action & 3) > 1) {
                        bonusFlags = 1;
                    }
                    if (args[0] >= 0) {
                        unlit = true;
                        return;
                    }
                }
                break;

            case 24:
                marksCell = true;
                break;

            case 28:
                // Saved so updateBoss and takeBossHit can put the shared hitbox back.
                savedOffset = anim.hitbox[2];
                // Each boss instance stores itself under its args[0]. Instances with a nonzero
                // args[0] sit 104 pixels further in depth.
                summons[args[0]] = this;
                if (args[0] != 0) {
                    summons[args[0]].depthY += 26624;
                }
                // Starts facing 3 with 9 energy, in phase 0.
                dirBits = 3;
                subPhase = args[0];
                energy = 9;
                setPhase(0);
                return;

            case 34:
                setPhase(0);
                setAction(2, true);
                return;

            default:
                break;
        }
    }

    /**
     * Clears the cell mark the unit holds, marks it dead and hands it back to WorldMap with save
     * passed through.
     */
    final void remove(boolean save) {
        if (marksCell) {
            if (kind != 8) {
                WorldMap.clearFlagAt(cellX, cellY);
            } else {
                WorldMap.clearRegionFlag(cellX, cellY, 0, dirBits);
            }
        }
        setAlive(false);
        WorldMap.releaseEntity(this, save);
    }

    /**
     * Only positive values count, so 0 and the -1 that reset leaves both read as false.
     */
    final boolean isArgSet(int idx) {
        if (args[idx] > 0) {
            return true;
        }
        return false;
    }

    final void setArg(int idx, boolean value) {
        if (value) {
            args[idx] = 1;
            return;
        }
        args[idx] = 0;
    }

    /**
     * Keeps flags[1] and flags[3] as opposites.
     */
    final void setAlive(boolean value) {
        flags[1] = !value;
        flags[3] = value;
    }

    final void tick() {
        ticks++;
        phaseTicks++;
        if (cooldown > 0) {
            cooldown--;
        }
        // The old mark is cleared before moving, so the mark written at the end follows the unit
        // instead of staying behind.
        if (marksCell) {
            if (kind != 8) {
                WorldMap.clearFlagAt(cellX, cellY);
            } else {
                WorldMap.clearRegionFlag(cellX, cellY, 0, dirBits);
            }
        }

        // Airborne kinds add accelY to velY and move posY by velY plus offsetY. Ground-walking
        // kinds copy depthY into posY instead.
        switch (kind) {
            case 0:
                updateLeader();
                velY += accelY;
                posX += velX;
                posY += velY + offsetY;
                depthY += offsetY;
                // The leader is held to its ground line except during action pair 42, the grip
                // climb, where updateLeader places it directly.
                if ((action & 0xfe) != 42 && posY > depthY) {
                    posY = depthY;
                }
                break;

            case 1:
                updateMelee();
                posX += velX;
                depthY += offsetY;
                posY = depthY;
                break;

            case 2:
                updateCaster();
                posX += velX;
                depthY += offsetY;
                posY = depthY;
                break;

            case 3:
                updateHeavy();
                posX += velX;
                depthY += offsetY;
                posY = depthY;
                break;

            case 4:
                updateAmbusher();
                velY += accelY;
                posX += velX;
                posY += velY + offsetY;
                depthY += offsetY;
                break;

            case 5:
                updateBlock();
                velY += accelY;
                posX += velX;
                posY += velY + offsetY;
                depthY += offsetY;
                if (posY > depthY) {
                    posY = depthY;
                }
                break;

            case 6:
                updateExit();
                break;

            case 7:
                // Kind 7 is a one-shot effect, removed when its animation ends.
                if (animDone) {
                    remove(true);
                }
                break;

            case 8:
                updateGate();
                break;

            case 9:
                updateHazard();
                velY += accelY;
                posX += velX;
                posY += velY + offsetY;
                depthY += offsetY;
                if (posY > depthY) {
                    posY = depthY;
                }
                break;

            case 10:
                updatePlatform();
                posX += velX;
                depthY += offsetY;
                posY = depthY;
                // A platform carries a rider in phase 16, 9 or 5, keeping the rider's depth just
                // behind its own.
                if (linked != null && (linked.phase == 16 || linked.phase == 9
                        || linked.phase == 5)) {
                    linked.copyPosFrom(this);
                    linked.depthY = depthY + 10;
                }
                break;

            case 12:
                updateShot();
                posX += velX;
                depthY += offsetY;
                posY = depthY;
                break;

            case 13:
                updateBomb();
                velY += accelY;
                posX += velX;
                posY += velY + offsetY;
                depthY += offsetY;
                break;

            case 14:
                updateGrip();
                break;

            case 15:
                updateSign();
                break;

            case 16:
                updateCamera();
                posX += velX;
                depthY += offsetY;
                posY = depthY;
                break;

            case 17:
                updateExplosion();
                break;

            case 19:
                updateTrigger();
                break;

            case 20:
                updateRoomSwitch();
                break;

            case 21:
                updateSwitch();
                break;

            case 22:
                updateCasterShot();
                posX += velX;
                depthY += offsetY;
                // A flying shot (pair 2) is drawn 20 pixels above its ground line.
                if ((action & 0xfe) == 2) {
                    posY = depthY - 5120;
                    break;
                }
                posY = depthY;
                break;

            case 23:
                updateShockwave();
                posX += velX;
                depthY += offsetY;
                posY = depthY;
                break;

            case 24:
                updatePot();
                velY += accelY;
                posX += velX;
                posY += velY + offsetY;
                depthY += offsetY;
                break;

            case 25:
                updateItemEffect();
                break;

            case 28:
                updateBoss();
                posX += velX;
                posY += offsetY;
                depthY += offsetY;
                // During actions 30 to 47 the boss marks a cell offset 29 pixels in X and 29 in
                // depth instead of its own cell. The sign of the X offset comes from flags[0].
                if (action >= 30 && action <= 47) {
                    int spinOffset = flags[0] ? 29 : -29;
                    int strikeZone = WorldMap.toGridCell((posX >> 8) + spinOffset,
                            (depthY >> 8) + 29);
                    cellX = strikeZone >> 16;
                    cellY = strikeZone & 0xFFFF;
                    break;
                }
                updateCell();
                break;

            // Kind 29 moves in the ground plane and is removed once it is out of view.
            case 29:
                posX += velX;
                posY += offsetY;
                depthY += offsetY;
                updateCell();
                if (!WorldMap.isInView(posX, posY, 0)) {
                    remove(true);
                    return;
                }
                // Touching the leader when the leader is in phase 0 and this unit is in action
                // pair 4 traps the leader. It spawns a kind 24 unit with args[2] set, linked to
                // the boss, and puts the leader in phase 28 with a 30-tick cooldown.
                if (overlaps(leader) && leader.cooldown <= 0
                        && (action & 0xfe) == 4
                        && leader.phase == 0) {
                    Unit chest = spawnChild(24, 0);
                    chest.setArg(2, true);
                    chest.linked = linked;
                    leader.posY = leader.depthY;
                    chest.copyPosFrom(leader);
                    leader.setPhase(28);
                    leader.cooldown = 30;
                    remove(true);
                }
                // Unless args[0] is set, the unit is also removed once findNeighbor reports a unit
                // that accepted its damage-0 hit.
                if (!isArgSet(0) && findNeighbor(0) != null) {
                    remove(true);
                }
                break;

            case 34:
                updateCutScene();
                break;

            default:
                break;
        }

        // Cell marks are rewritten only while GameCanvas.state is 2.
        if (marksCell && GameCanvas.state == 2) {
            updateCell();
            if (kind != 8) {
                WorldMap.setFlagAt(cellX, cellY, tag);
            } else {
                WorldMap.setRegionFlag(cellX, cellY, tag, 0, dirBits);
            }
        }

        // A leader standing on a stack leaves its cell unmarked after this tick.
        if (kind == 0 && phase == 23) {
            marksCell = false;
        }
    }

    /**
     * Resets phaseTicks and records prevPhase even when the phase does not change, then lets the
     * kind react. Kinds without an enter method only store the number.
     */
    final void setPhase(int i) {
        phaseTicks = 0;
        prevPhase = phase;
        phase = i;
        switch (kind) {
            case 0:
                enterLeaderPhase();
                return;

            case 1:
                enterMeleePhase();
                return;

            case 2:
                enterCasterPhase();
                return;

            case 3:
                enterHeavyPhase();
                return;

            case 4:
                enterAmbusherPhase();
                return;

            case 5:
                enterBlockPhase();
                return;

            case 8:
                enterGatePhase();
                return;

            case 28:
                enterBossPhase();
                break;

            default:
                break;
        }
    }

    /**
     * "other" is the unit dealing the hit and damage the points it deals. Returning true means the
     * hit counted; when flag is set, the damage and a 10-tick cooldown are applied at the end.
     */
    final boolean tryHit(int damage, Unit other) {
        boolean flag = false;
        this.other = other;
        switch (kind) {
            // Hits from kinds 12 and 17 switch to phase 8 without damage. Other hitters deal
            // damage, unless this unit is in phases 9 to 11 or the hitter is kind 25.
            case 1:
                if (this.other.kind != 12 && this.other.kind != 17) {
                    if (phase == 9 || phase == 10 || phase == 11 || this.other.kind == 25) {
                        return false;
                    }
                    setPhase(0);
                    energy -= damage;
                    cooldown = 10;
                } else if (phase != 8) {
                    setPhase(8);
                    return true;
                }
                return true;

            case 2:
                // Kind 2 takes damage only from kind 22, through the shared flag step below.
                if (this.other.kind == 22) {
                    setPhase(0);
                    flag = true;
                }
                break;

            case 3:
                if (this.other.kind == 12) {
                    return false;
                }
                // A kind 25 hit leaves a kind 24 unit in its place, removes this unit and its
                // link, and reports no hit.
                if (this.other.kind == 25) {
                    GameCanvas.playSound(2);
                    spawnChild(24, 0);
                    if (linked != null) {
                        linked.remove(true);
                    }
                    remove(true);
                    return false;
                }
                if (phase == 7) {
                    return false;
                }
                // With args[1] set the damage is given back at once, so energy is unchanged. The
                // unit is then not removed. subPhase counts hits for updateHeavy's choice of
                // reply.
                energy -= damage;
                if (isArgSet(1)) {
                    energy += damage;
                }
                cooldown = 10;
                subPhase++;
                if (!isArgSet(1)) {
                    GameCanvas.playSound(2);
                }
                if (energy <= 0) {
                    spawnChild(7, 0);
                    if (linked != null) {
                        linked.remove(true);
                        linked = null;
                    }
                    if (!isArgSet(1)) {
                        remove(true);
                    }
                } else {
                    setPhase(0);
                }
                return true;

            // Kind 4 ignores kind 12 hits. Any other hit costs energy: zero energy ends in a kind
            // 7 effect and removal, otherwise the unit enters hurt phase 5.
            case 4:
                if (this.other.kind == 12) {
                    return false;
                }
                energy -= damage;
                cooldown = 10;
                if (energy <= 0) {
                    spawnChild(7, 0);
                    remove(true);
                } else {
                    setPhase(5);
                }
                GameCanvas.playSound(2);
                return true;

            // Only phase 1 reacts. In action pair 2 the gate needs a kind 17 hit, or a kind 12 hit
            // with bonusFlags bit 0. With args[6] 0 it needs a kind 25 hit. Passing these checks
            // moves it to phase 5; it reports no hit in any case.
            case 8:
                cooldown = 10;
                switch (phase) {
                    case 1: {
                        int i = 1;
                        if ((action & 0xfe) == 2
                                && this.other.kind != 17
                                && (this.other.kind != 12
                                || (this.other.bonusFlags & 1) == 0)) {
                            i = 0;
                        }
                        if (args[6] == 0 && this.other.kind != 25) {
                            i = 0;
                        }
                        if (i != 0) {
                            setPhase(5);
                        }
                        break;
                    }
                    default:
                        break;
                }
                flag = false;
                break;

            case 13:
                // In action pair 2, a kind 17 hit or a hit from a unit with bonusFlags bit 0
                // switches to action 4.
                if (this.other.kind != 17 && (other.bonusFlags & 1) == 0
                        || 2 != (action & 0xfe)) {
                    break;
                }
                setAction(4, true);
                break;

            case 21:
                // Type 4: the first hit plays a sound, latches hasStruck and starts action 4.
                if (subPhase == 4 && !hasStruck) {
                    if (!hasStruck) {
                        hasStruck = true;
                        GameCanvas.playSound(8);
                    }
                    setAction(4, true);
                    break;
                }
                // In action pair 10, a kind 12 unit without bit 0 passing through gets that bit
                // and restarts its action 2.
                if ((action & 0xfe) == 10
                        && other.kind == 12
                        && (other.bonusFlags & 1) == 0) {
                    other.bonusFlags |= 1;
                    other.setAction(2, true);
                    break;
                }
                // Type 8 hit by a unit with bit 0: it takes bit 0 itself, latches hasStruck with a
                // single sound, clears unlit and starts action 10.
                if (subPhase == 8 && (other.bonusFlags & 1) != 0) {
                    bonusFlags = 1;
                    if (!hasStruck) {
                        hasStruck = true;
                        GameCanvas.playSound(8);
                    }
                    unlit = false;
                    setAction(10, true);
                }
                break;

            case 22:
                // Kind 22 reacts only to hits from the leader.
                if (this.other != null && this.other.kind != 0) {
                    break;
                }
                // Facings that sum to 15 are exact opposites, such as 9 and 6. A flying shot met
                // head-on takes the leader's facing and sets args[0], after which updateCasterShot
                // lets it hit other units.
                if ((action & 0xfe) == 2 && dirBits + this.other.dirBits == 15) {
                    dirBits = this.other.dirBits;
                    setAction(2, true);
                    setArg(0, true);
                }
                flag = true;
                break;

            case 24:
                // A kind 12 hit gives the pot the hitter's facing and sets args[1]. The pot is
                // pushed (action 6) when the tile ahead is not small-type and not 0. An entity
                // tile ahead allows the push only when the pot is at least 20 pixels up.
                if (this.other.kind == 12) {
                    flag = true;
                    dirBits = this.other.dirBits;
                    setArg(1, true);
                    int i;
                    if (!WorldMap.isSmallType(i = terrainHere())
                            && ((i & 0x80) == 0 || heightAboveGround() >= 20)
                            && i != 0) {
                        setAction(6, true);
                    }
                }
                break;

            case 28:
                // Each boss hit counts as 1 damage, applied only when takeBossHit reports true.
                damage = 1;
                flag = takeBossHit();
                break;

            default:
                break;
        }
        // Shared damage step for the branches that break out with flag set.
        if (flag) {
            energy -= damage;
            cooldown = 10;
        }
        return flag;
    }

    /**
     * Scans the active pool for a unit, other than itself and any kind 0 unit, that overlaps this
     * hitbox, is off cooldown and accepts tryHit with this damage.
     */
    final Unit findNeighbor(int damage) {
        for (int i = 0; i < WorldMap.activeCount; i++) {
            // tryHit runs before the kind != 17 test. A kind-17 caller therefore hits every
            // overlapping unit that accepts, yet always gets null and never stops early; every
            // other caller stops at the first unit that accepts.
            Unit unit;
            if ((unit = WorldMap.entityPool[i]) != this
                    && overlaps(unit)
                    && unit.cooldown <= 0
                    && unit.kind != 0
                    && unit.tryHit(damage, this)
                    && kind != 17) {
                return unit;
            }
        }
        return null;
    }

    /**
     * The leader loses one energy and is immune for 30 ticks; phases 14 and 28 ignore hits. With
     * anywhere true no overlap is needed.
     */
    final boolean tryHitLeader(boolean anywhere) {
        // Cooldown and phase are checked before overlap, so a leader on cooldown or in phase 14 or
        // 28 takes no hit.
        if (leader.cooldown <= 0 && leader.phase != 14 && leader.phase != 28) {
            if (!anywhere && !overlaps(leader)) {
                return false;
            }
            leader.other = this;
            leader.energy--;
            leader.cooldown = 30;
            // A leader hit while on a grip (phase 24) is snapped back to its cell centre before
            // entering the hurt phase.
            if (leader.kind == 0 && leader.phase == 24) {
                leader.placeAt(leader.cellX, leader.cellY);
            }
            leader.setPhase(1);
            GameCanvas.needsRedraw = true;
            return true;
        }
        return false;
    }

    /**
     * Copies the three position values but not the cell, facing or velocity. Callers that need the
     * cell call updateCell.
     */
    final void copyPosFrom(Unit other) {
        posX = other.posX;
        depthY = other.depthY;
        posY = other.posY;
    }

    /**
     * Inclusive at both ends: randRange(-4, 4) takes |nextInt| % 9 and adds -4, giving -4 to 4.
     */
    public static final int randRange(int min, int max) {
        return Math.abs(GameCanvas.random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * All args become -1, so isArgSet is false for each and arg lists end at the first -1.
     */
    final void reset() {
        for (int i = 0; i < 4; i++) {
            flags[i] = false;
        }
        for (int i = 0; i < 15; i++) {
            args[i] = -1;
        }
        velX = 0;
        velY = 0;
        offsetY = 0;
        accelY = 0;
        linked = null;
        energy = -1;
        phaseTicks = 0;
        action = -1;
        ticks = 0;
        dirBits = 0;
        poolSlot = -1;
        marksCell = false;
        phase = -1;
        prevPhase = -1;
        subUnit = null;
        bonusFlags = 0;
        hasStruck = false;
        pathIndex = 0;
        other = null;
        subPhase = 0;
        cooldown = 0;
    }

    /**
     * Height in whole pixels, with velY taken off so it anticipates the next tick. depthY 5120,
     * posY 2560 and velY -256 give (5120 - 2560 + 256) >> 8 = 11.
     */
    final int heightAboveGround() {
        return depthY - posY - velY >> 8;
    }

    final boolean trySteer(int action) {
        // Builds a diagonal facing from the four direction bits in prevKeys. Key bits 1 or 8
        // choose facing bit 1 over 4, and key bits 1 or 4 choose 8 over 2. Key 0x2 alone gives 4 |
        // 2 = 6, and key 0x1 gives 1 | 8 = 9. args[12], set by tryTurnAside, keeps the current
        // sidestep action.
        if ((GameCanvas.prevKeys & 0xf) == 0) {
            return false;
        }
        if ((GameCanvas.prevKeys & 9) != 0) {
            dirBits = 1;
        } else {
            dirBits = 4;
        }
        if ((GameCanvas.prevKeys & 5) != 0) {
            dirBits |= 8;
        } else {
            dirBits |= 2;
        }
        if (!isArgSet(12)) {
            setAction(action, false);
        }
        return true;
    }

    /**
     * Compares the cell with targetX and targetY along the two isometric axes, halving each
     * difference. Cell (10, 10) against target (12, 10) gives |(0 - 2) >> 1| = 1 and |(22 - 20) >>
     * 1| = 1, which is inside maxDist 1.
     */
    final boolean withinRange(int maxDist) {
        if (Math.abs(cellX - cellY - (targetX - targetY) >> 1) <= maxDist
                && Math.abs(targetX + targetY - (cellX + cellY) >> 1) <= maxDist) {
            return true;
        }
        return false;
    }

    /**
     * Follows linked until it ends. In a stack each block links to the one placed on it, so
     * starting from any block this reaches the top.
     */
    final Unit rootOf(Unit unit) {
        for (; unit.linked != null; unit = unit.linked) {
        }
        return unit;
    }

    /**
     * Takes a new unit of childKind from WorldMap and places it at this unit's position with the
     * same facing. Kinds 18 and 32 start with facing 0. It then starts the given action.
     */
    final Unit spawnChild(int childKind, int action) {
        Unit unit;
        (unit = WorldMap.acquireEntity(childKind, false)).copyPosFrom(this);
        unit.dirBits = dirBits;
        if (childKind == 18 || childKind == 32) {
            unit.dirBits = 0;
        }
        unit.setAction(action, true);
        return unit;
    }

    // tile values with bit 0x80 set hold an entity id in their upper bits
    final Unit unitAt(int packed) {
        // Plain terrain values give null.
        if ((packed & 0x80) == 0) {
            return null;
        }
        return WorldMap.getEntity(packed >> 8);
    }

    /**
     * Reads the tile one step ahead in the current facing. Only entity-free large-type terrain
     * counts as open.
     */
    final boolean isBlocked() {
        int terr;
        if (((terr = terrainHere()) & 0x80) == 0 && WorldMap.isLargeType(terr)) {
            return false;
        }
        return true;
    }

    /**
     * Applies the same test to the next tile and the one after it; if either fails, the way is
     * blocked.
     */
    final boolean blockedAhead() {
        int terr;
        if (((terr = terrainHere()) & 0x80) == 0 && WorldMap.isLargeType(terr)) {
            int terrTwo;
            if (((terrTwo = terrainTwoAhead()) & 0x80) == 0
                    && WorldMap.isLargeType(terrTwo)) {
                return false;
            }
            return true;
        }
        return true;
    }

    // cell coordinates are packed as (x << 16) + y
    final int aheadCell() {
        // On a small-type tile the cell is shifted along y by six rows per tile index, in the
        // negative direction when facing bit 8 is set. Index 2 with facing 9 gives cy - 12. Other
        // tiles give the plain neighbour.
        int packed;
        int cx = (packed = WorldMap.offsetCoordsPacked(cellX, cellY, dirBits)) >> 16;
        int cy = packed & 0xFFFF;
        int tileIdx;
        int offset;
        if (WorldMap.isSmallType(tileIdx = WorldMap.getTileFlags(cx, cy))) {
            offset = WorldMap.getTileIndex(tileIdx);
            if ((dirBits & 8) != 0) {
                offset = -offset;
            }
        } else {
            offset = 0;
        }
        return (cx << 16) + (cy + offset * 6);
    }

    /**
     * args[argIdx] holds the code count, and the codes follow it. A code's low six bits give half
     * the diagonal distance; bit 0x80 makes X negative and picks facing 1, and bit 0x40 makes Y
     * negative and picks facing 8. Code 0x85 from cell (20, 20) gives ox = oy = 10, X negated:
     * target (10, 30), facing 1 | 2 = 3.
     */
    final void stepPath(int argIdx, int action) {
        byte code;
        int ox;
        int oy;
        ox = oy = ((code = args[argIdx + 1 + pathIndex]) & 0x3F) << 1;
        if ((code & 0x80) != 0) {
            dirBits = 1;
            ox = -ox;
        } else {
            dirBits = 4;
        }
        if ((code & 0x40) != 0) {
            dirBits |= 8;
            oy = -oy;
        } else {
            dirBits |= 2;
        }
        targetY = oy + cellY;
        targetX = ox + cellX;
        // The index wraps, so the unit walks its codes in a loop.
        pathIndex++;
        pathIndex %= args[argIdx];
        setAction(action, true);
    }

    /**
     * Offset of unit along the first isometric axis, halved.
     */
    final int isoDx(Unit unit) {
        return unit.cellX - unit.cellY - (cellX - cellY) >> 1;
    }

    /**
     * Offset along the second isometric axis with the sign reversed: this cell's sum minus the
     * unit's, halved.
     */
    final int isoDy(Unit unit) {
        return cellX + cellY - (unit.cellX + unit.cellY) >> 1;
    }

    /**
     * Turns toward unit along a diagonal, switching to a straight isometric axis once within
     * maxDist of lining up, then starts fallbackAction. Example: dx 5, dy 1, maxDist 4 first picks
     * facing 12, and |dy| <= 4 keeps 12 as an aligned approach. The target becomes (cellX + 5,
     * cellY - 5) and gap becomes 6.
     */
    final boolean tryChase(int maxDist, int fallbackAction, Unit unit) {
        int sideDir;
        byte savedDir = dirBits;
        boolean directHit = false;
        int dx = isoDx(unit);
        int dy = isoDy(unit);
        targetX = unit.cellX;
        targetY = unit.cellY;

        // sideDir is the bit pair XORed in to sidestep. 12 ^ 5 = 9 flips the X half of the facing
        // and 12 ^ 10 = 6 flips the depth half.
        if (dy > 0) {
            if (dx > 0) {
                sideDir = 5;
                dirBits = 12;
            } else {
                sideDir = 10;
                dirBits = 3;
            }
        } else if (dx > 0) {
            sideDir = 10;
            dirBits = 12;
        } else {
            sideDir = 5;
            dirBits = 3;
        }
        if (Math.abs(dx) <= maxDist) {
            dirBits = dy > 0 ? (byte) 9 : (byte) 6;
            directHit = true;
        } else if (Math.abs(dy) <= maxDist) {
            dirBits = dx > 0 ? (byte) 12 : (byte) 3;
            directHit = true;
        }
        // Other kinds return false with the facing restored when both ways are blocked, or when
        // blocked while aligned. Kinds 0 and 4 skip the blocking test and only sidestep on tile
        // 30.
        if (kind != 4 && kind != 0) {
            if (blockedAhead()) {
                dirBits ^= sideDir;
                if (blockedAhead() || directHit) {
                    dirBits = savedDir;
                    return false;
                }
            }
        } else if (terrainHere() == 30) {
            dirBits ^= sideDir;
        }
        if (dirBits != 9 && dirBits != 6) {
            if (dirBits == 12 || dirBits == 3) {
                targetX = cellX + dx;
                targetY = cellY - dx;
            }
        } else {
            targetX = cellX - dy;
            targetY = cellY - dy;
        }
        // updateAmbusher compares this stored distance to re-chase once the leader has drifted
        // further away.
        gap = Math.abs(dx) + Math.abs(dy);
        // prevDirBits is written only on a turn, so setAction below restarts the animation
        // whenever the unit turns.
        if (dirBits != savedDir) {
            prevDirBits = savedDir;
        }
        setAction(fallbackAction, false);
        return true;
    }

    /**
     * Tests whether unit lies in a box set in this unit's facing frame. Facings 12 and 3 swap the
     * two isometric offsets, bit 2 negates the depth offset and bit 4 negates the X offset, so one
     * set of bounds turns with the unit. All bounds are inclusive.
     */
    final boolean inZone(Unit unit, int dxMin, int dxMax, int dyMin, int dyMax) {
        int isoX = isoDx(unit);
        int isoY = isoDy(unit);
        if (dirBits == 12 || dirBits == 3) {
            int tmp = isoX;
            isoX = isoY;
            isoY = tmp;
        }
        if ((dirBits & 2) != 0) {
            isoY = -isoY;
        }
        if ((dirBits & 4) != 0) {
            isoX = -isoX;
        }
        if (isoY >= dyMin && isoY <= dyMax && isoX >= dxMin && isoX <= dxMax) {
            return true;
        }
        return false;
    }

    /**
     * Reads four consecutive args as dxMin, dxMax, dyMin and dyMax for a box around the leader.
     * For example, inZoneOf(1) uses args[1] to args[4].
     */
    final boolean inZoneOf(int argOffset) {
        return inZone(leader, args[argOffset], args[argOffset + 1], args[argOffset + 2],
                args[argOffset + 3]);
    }

    final void spawnSub(int action) {
        subUnit = spawnChild(32, action);
    }

    /**
     * Tile flags of the neighbouring cell in the facing, located with WorldMap.offsetCoords.
     */
    final int cellTypeHere() {
        int packed;
        return WorldMap.getTileFlags(
                (packed = WorldMap.offsetCoords(cellX, cellY, dirBits)) >> 16,
                packed & 0xFFFF);
    }

    /**
     * Tile flags one step ahead, located with WorldMap.offsetCoordsPacked.
     */
    final int terrainHere() {
        int ahead;
        return WorldMap.getTileFlags(
                (ahead = WorldMap.offsetCoordsPacked(cellX, cellY, dirBits)) >> 16,
                ahead & 0xFFFF);
    }

    /**
     * Applies offsetCoordsPacked twice to read the tile two steps ahead.
     */
    final int terrainTwoAhead() {
        int ahead;
        int beyond;
        return WorldMap.getTileFlags(
                (beyond = WorldMap.offsetCoordsPacked((ahead = WorldMap.offsetCoordsPacked(cellX, cellY, dirBits)) >> 16, ahead & 0xFFFF,
                        dirBits)) >> 16,
                beyond & 0xFFFF);
    }

    /**
     * Moves posX and depthY to the centre of a cell, turning the packed pixel centre into fixed
     * point. posY is left to the caller, which usually sets it from depthY.
     */
    final void placeAt(int cellX, int cellY) {
        int cell = WorldMap.cellCenter(cellX, cellY);
        posX = cell >> 16 << 8;
        depthY = (cell & 0xFFFF) << 8;
    }

    /**
     * Reverses the facing to probe the tile behind, stops X and ground motion if that tile is
     * blocked, and restores the facing. Hurt phases call it while their animation moves the unit.
     */
    final void reverseFacing() {
        dirBits = (byte) (15 - dirBits);
        if (isBlocked()) {
            offsetY = 0;
            velX = 0;
        }
        dirBits = (byte) (15 - dirBits);
    }

    final void updateCell() {
        int cell = WorldMap.toGridCell(posX >> 8, depthY >> 8);
        cellX = cell >> 16;
        cellY = cell & 0xFFFF;
    }

    /**
     * Works only on a cell without an entity mark. The rotation maps 9 to 12, 12 to 6, 6 to 3 and
     * 3 to 9, so all four diagonal neighbours are checked. An unstacked block or a kind 24 unit
     * found there is pulled onto this unit's spot and set on its ground.
     */
    final void snapToLane() {
        int tileFlags;
        if (((tileFlags = WorldMap.getTileFlags(cellX, cellY)) & 0x80) == 0) {
            dirBits = 9;
            for (int i = 0; i < 4; i++) {
                // rotate to the next diagonal direction
                dirBits = (byte) ((dirBits << 4) + dirBits >> 1 & 0xf);
                int terr;
                Unit unit;
                if (((terr = terrainHere()) & 0x80) != 0
                        && (unit = WorldMap.getEntity(terr >> 8)) != null
                        && (unit.kind == 5 && unit.linked == null || unit.kind == 24)) {
                    unit.copyPosFrom(this);
                    unit.depthY = unit.posY;
                }
            }
        }
    }

    /**
     * Picks a cell on a random side of a square around the leader: dist moves diagonally out to a
     * corner and angle slides along the side. Side 0 with dist 2 and angle 3 from leader cell (30,
     * 30) gives (28 + 3, 28 - 3) = (31, 25). The result is packed as (x << 16) + (y & 0xFFFF).
     */
    final int pickSpawnPos(int minR, int maxR, int minA, int maxA) {
        int dist = randRange(minR, maxR);
        int angle = randRange(minA, maxA);
        int side;
        int outX, outY;
        if ((side = randRange(0, 3)) == 0) {
            int sx = leader.cellX - dist, sy = leader.cellY - dist;
            outX = sx + angle;
            outY = sy - angle;
        } else if (side == 1) {
            int sx = leader.cellX + dist, sy = leader.cellY - dist;
            outX = sx + angle;
            outY = sy + angle;
        } else if (side == 2) {
            int sx = leader.cellX - dist, sy = leader.cellY + dist;
            outX = sx - angle;
            outY = sy - angle;
        } else {
            int sx = leader.cellX + dist, sy = leader.cellY + dist;
            outX = sx - angle;
            outY = sy + angle;
        }
        return (outX << 16) + (outY & 0xFFFF);
    }

    final void updateHazard() {
        // Hurts the leader when their heights are within 9 pixels (2304 in fixed point). The unit
        // marks its cell only while it is on the ground.
        if (Math.abs(posY - leader.posY) < 2304) {
            tryHitLeader(false);
        }
        updateCell();
        marksCell = posY >= depthY;
        // Action pairs form a cycle. Pair 0 walks the path and takes the next code on reaching
        // each target. Pairs 2 and 4 each act when ticks equals args[0] exactly. Pair 6 lasts 9
        // ticks, then starts the action saved in subPhase.
        switch (action & 0xfe) {
            case 0:
                if (withinRange(1)) {
                    stepPath(1, action & 0xfe);
                    return;
                }
                break;

            case 2:
                if (ticks == args[0]) {
                    setAction(6, true);
                    subPhase = 4;
                    return;
                }
                break;

            case 4:
                if (ticks == args[0]) {
                    posY = depthY;
                    setAction(8, true);
                    return;
                }
                break;

            case 6:
                if (ticks > 8) {
                    setAction(subPhase, true);
                }
                break;

            default:
                break;
        }
    }

    final void updatePlatform() {
        updateCell();
        // A link the partner no longer returns is dropped.
        if (linked != null && linked.linked != this) {
            linked = null;
        }
        int i;
        // A leader in jump phase 13, inside the box and not below this platform, boards it. Action
        // pair 2 puts the leader in riding phase 9 with args[13]; any other pair puts it in phase
        // 16. Pair 4 takes no riders.
        if ((i = action & 0xfe) != 4
                && leader.inZone(this, -6, 6, 1, 6)
                && heightAboveGround() <= leader.heightAboveGround()
                && linked == null
                && leader.phase == 13) {
            if (i == 2 && leader.kind != 0) {
                return;
            }
            linked = leader;
            leader.linked = this;
            if (i != 2) {
                leader.setPhase(16);
            } else {
                leader.setArg(13, true);
                leader.setPhase(9);
            }
        }
        // Pair 2 stops when the leader is hurt, and snaps to a cell centre when the tile ahead is
        // not 0. The other pairs cycle: 4 for 51 ticks, 6 until a rider links, 8 for 21 ticks, 10
        // for 21 ticks, then back to 4.
        switch (i) {
            case 2:
                if (leader.phase == 1) {
                    offsetY = 0;
                    velX = 0;
                }
                if (terrainHere() != 0) {
                    offsetY = 0;
                    velX = 0;
                    int snapped = WorldMap.packCoords(cellX, cellY);
                    cellX = snapped >> 16;
                    cellY = snapped & 0xFFFF;
                    placeAt(cellX, cellY);
                    return;
                }
                break;

            case 4:
                if (ticks > 50) {
                    setAction(6, true);
                }
                break;

            case 6:
                if (linked != null) {
                    setAction(8, true);
                    return;
                }
                break;

            case 8:
                if (ticks > 20) {
                    setAction(10, true);
                    return;
                }
                break;

            case 10:
                if (ticks > 20) {
                    setAction(4, true);
                    // A rider still linked in phase 16 at the end of the cycle switches GameCanvas
                    // to state 16. Adding 50 to ticks makes the following pair 4 end after one
                    // tick.
                    if (linked != null && linked.phase == 16) {
                        stance = -1;
                        ticks += 50;
                        GameCanvas.setState(16);
                    }
                    linked = null;
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Kind 5 phases: 0 resting, 1 being lifted, 2 held above the carrier, 4 falling into place.
     * Cell marking stays off unless phase 0 turns it on.
     */
    final void enterBlockPhase() {
        marksCell = false;
        switch (phase) {
            case 0:
                setAction(args[0], false);
                // Only a block with subPhase 0 or below, the bottom of a stack, marks its cell.
                marksCell = subPhase <= 0;
                return;

            case 1:
                dirBits = linked.dirBits;
                setAction(2 + args[0], false);
                // args[1] holds the tag of the block underneath. Lifting unhooks that block's link
                // so the stack below no longer points here.
                if (isArgSet(1)) {
                    WorldMap.getEntity(args[1]).linked = null;
                    args[1] = -1;
                    return;
                }
                break;

            case 2:
                copyPosFrom(linked);
                // Held 24 pixels above the carrier and 1 pixel deeper.
                depthY += 256;
                posY -= 6144;
                setAction(args[0], false);
                return;

            case 4: {
                int cell;
                if (isArgSet(1)) {
                    cell = (linked.cellX << 16) + linked.cellY;
                    args[1] = -1;
                } else {
                    cell = linked.aheadCell();
                }
                int cellX = cell >> 16;
                int cellY = cell & 0xFFFF;
                placeAt(cellX, cellY);
                // Starts 24 pixels, plus 6 pixels per stack level the leader stands on, above the
                // ground and falls toward targetY.
                posY = depthY - stackLevel * 1536 - 6144;
                targetY = depthY;
                subPhase = 0;
                Unit unit;
                // Landing on a block stacks onto the top of that stack. subPhase becomes one more
                // than the top's, targetY rises 6 pixels per level, the top links to this block,
                // and args[1] records the top's tag. A top at subPhase 0 gives subPhase 1 and
                // targetY = depthY - 1536.
                if ((unit = unitAt(WorldMap.getTileFlags(cellX, cellY))) != null
                        && unit.kind == 5) {
                    Unit top = rootOf(unit);
                    subPhase = top.subPhase + 1;
                    targetY -= subPhase * 6 << 8;
                    depthY = top.depthY + 128;
                    top.linked = this;
                    args[1] = (byte) top.tag;
                }
                dirBits = linked.dirBits;
                linked = null;
                setAction(4 + args[0], false);
                break;
            }

            default:
                break;
        }
    }

    final void updateBlock() {
        updateCell();
        switch (phase) {
            case 0:
                // A free block catches the leader when the leader falls onto its cell less than 6
                // pixels up, and the leader then stands on it.
                if (linked == null) {
                    if (leader.kind == 0 && leader.velY > 0
                            && leader.heightAboveGround() < 6
                            && WorldMap.packCoords(cellX, cellY) == WorldMap.packCoords(
                            leader.cellX, leader.cellY)) {
                        leader.linked = this;
                        leader.setPhase(23);
                        return;
                    }
                    break;
                }
                // Linked to the leader: the leader's lift phase 6 starts this block's lift.
                // args[14], set by tryLink, completes a landing once the leader stops rising.
                if (linked.kind == 0) {
                    if (linked.phase == 6) {
                        setPhase(1);
                        return;
                    }
                    if (linked.isArgSet(14) && linked.velY >= 0) {
                        linked.linked = this;
                        WorldMap.clearFlagAt(linked.cellX, linked.cellY);
                        linked.setArg(14, false);
                        linked.setPhase(23);
                        linked = null;
                        return;
                    }
                }
                break;

            // Falls back into place if the carrier leaves phases 6 and 8 before the lift animation
            // ends.
            case 1:
                if (linked.phase != 6 && linked.phase != 8) {
                    setPhase(4);
                    return;
                }
                if (animDone) {
                    setPhase(2);
                    return;
                }
                break;

            case 2:
                copyPosFrom(linked);
                depthY += 256;
                posY -= 6144;
                // Carrier phase 1 marks the drop with args[1], and enterBlockPhase phase 4 then places
                // the block on the carrier's own cell rather than ahead.
                if (linked.phase != 7 && linked.phase != 1) {
                    break;
                }
                if (linked.phase == 1) {
                    setArg(1, true);
                }
                setPhase(4);
                return;

            case 4:
                // Stops at targetY and rests.
                if (posY >= targetY) {
                    posY = targetY;
                    setPhase(0);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Phase -1 stops cell marking, latches hasStruck and plays action 12. Phases 3 and 5 pick
     * their actions from args[6]: for args[6] = 2 these are actions 4 and 10.
     */
    final void enterGatePhase() {
        marksCell = true;
        switch (phase) {
            case -1:
                setAction(12, true);
                hasStruck = true;
                marksCell = false;
                break;

            case 3:
                setAction(args[6] << 1, true);
                return;

            case 5:
                setAction(6 + (args[6] << 1), true);
                return;

            default:
                break;
        }
    }

    final void updateGate() {
        // Phase 5 lasts 7 ticks and then becomes -1. Gates with args[6] 0 hurt the leader on
        // contact in any phase except -1 and 5.
        if (phase == 5) {
            if (ticks > 6) {
                setPhase(-1);
                return;
            }
        } else if (args[6] == 0 && phase != -1) {
            tryHitLeader(false);
        }
    }

    /**
     * Kind 24 by action pair: 0 rests, or follows its carrier while args[0] is set; 2 rises to
     * targetY; 4 falls to targetY; 6 is pushed; 10 plays out and then removes itself.
     */
    final void updatePot() {
        updateCell();
        switch (action & 0xfe) {
            case 0:
                if (isArgSet(0)) {
                    marksCell = false;
                    copyPosFrom(linked);
                    depthY += 256;
                    posY -= 6144;
                    dirBits = linked.dirBits;
                    // A carrier in phase 7 drops the pot on the cell ahead; a hurt carrier in
                    // phase 1 drops it on its own cell.
                    if (linked.phase != 7 && linked.phase != 1) {
                        break;
                    }
                    if (linked.phase == 1) {
                        placeAt(linked.cellX, linked.cellY);
                    } else {
                        int ahead = WorldMap.offsetCoordsPacked(linked.cellX, linked.cellY, linked.dirBits);
                        placeAt(ahead >> 16, ahead & 0xFFFF);
                    }
                    setAction(4, true);
                    setArg(0, false);
                    targetY = depthY;
                    return;
                }
                // A unit spawned by a kind 29 unit (args[2] set) holds the leader for 31 ticks. It
                // then returns the leader to phase 0 and charges a hit to its linked boss, with no
                // overlap needed.
                if (isArgSet(2) && ticks > 30) {
                    setAction(10, true);
                    leader.setPhase(0);
                    linked.tryHitLeader(true);
                    return;
                }
                break;

            case 2:
                if (linked.phase == 1) {
                    placeAt(linked.cellX, linked.cellY);
                    setAction(4, true);
                    setArg(0, false);
                    targetY = depthY;
                    return;
                }
                // Rising ends at targetY, and the pot becomes carried.
                if (posY <= targetY) {
                    posY = targetY;
                    setAction(0, true);
                    setArg(0, true);
                }
                break;

            case 4:
                if (posY >= targetY) {
                    posY = depthY;
                    marksCell = true;
                    setAction(0, true);
                    return;
                }
                break;

            case 6: {
                int terr;
                // A push lasts at most 3 ticks, and only over tiles that are not small-type, not
                // 0, and 20 or below or exactly 24. An entity tile is crossed only when the pot is
                // 20 or more pixels up.
                if (!WorldMap.isSmallType(terr = terrainHere())
                        && ((terr & 0x80) == 0 || heightAboveGround() >= 20)
                        && ticks <= 3 && terr != 0
                        && (terr <= 20 || terr == 24)) {
                    break;
                }
                setAction(0, true);
                return;
            }

            case 10:
                if (animDone) {
                    remove(true);
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Kind 13 by action pair: 0 rests and explodes on touching any cell-marking unit; 4 rests, or
     * is carried while args[0] is set; 6 is thrown; 8 is lifted; 10 falls from above.
     */
    final void updateBomb() {
        updateCell();
        marksCell = true;
        switch (action & 0xfe) {
            case 0:
                for (int i = 0; i < WorldMap.activeCount; i++) {
                    Unit unit;
                    if ((unit = WorldMap.entityPool[i]) != this
                            && unit.marksCell
                            && overlaps(unit)) {
                        spawnChild(17, 0);
                        remove(true);
                        return;
                    }
                }
                break;

            case 4:
                if (isArgSet(0)) {
                    marksCell = false;
                    copyPosFrom(linked);
                    dirBits = linked.dirBits;
                    depthY += 256;
                    posY -= 5632;
                    // A hurt carrier sets the bomb off. A kind 17 blast replaces it, and
                    // WorldMap.acquireEntity is called with the bomb's saved tag.
                    if (linked.phase == 1) {
                        int savedTag = tag;
                        spawnChild(17, 0);
                        remove(false);
                        WorldMap.acquireEntity(savedTag, true);
                        return;
                    }
                }
                break;

            case 6: {
                int terr;
                // A thrown bomb goes off against a small-type tile while facing bit 2 is clear,
                // against an entity tile below 20 pixels up, or on landing. Its blast gets
                // args[10], so it lasts 16 ticks and spares the leader.
                if (WorldMap.isSmallType(terr = terrainHere()) && (dirBits & 2) == 0
                        || (terr & 0x80) != 0 && heightAboveGround() < 20
                        || posY >= depthY) {
                    int savedTag = tag;
                    spawnChild(17, 0).setArg(10, true);
                    remove(false);
                    WorldMap.acquireEntity(savedTag, true);
                    return;
                }
                break;
            }

            case 8:
                if (linked.phase == 1) {
                    int savedTag = tag;
                    spawnChild(17, 0);
                    remove(false);
                    WorldMap.acquireEntity(savedTag, true);
                    return;
                }
                if (posY <= targetY) {
                    posY = targetY;
                    setAction(4, true);
                    setArg(0, true);
                }
                break;

            case 10:
                marksCell = false;
                // A falling rock hurts the leader only in its last 24 pixels, when it also marks
                // its cell. On landing it removes its kind 32 companion and leaves a kind 17 blast
                // with args[11], which does not strike other units.
                if (heightAboveGround() < 24) {
                    tryHitLeader(false);
                    marksCell = true;
                }
                if (posY >= depthY) {
                    if (subUnit != null) {
                        subUnit.remove(true);
                        subUnit = null;
                    }
                    Unit spin = spawnChild(17, 0);
                    spin.setArg(11, true);
                    remove(true);
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Tile flags dist cells along a diagonal: 3 is (-,-), 6 is (-,+), 9 is (+,-), 12 is (+,+). Any
     * other facing returns 30, the same value tryChase and updateAmbusher compare against.
     */
    public final int offsetCell(int cx, int cy, int dir, int dist) {
        switch (dir) {
            case 3:
                return WorldMap.getTileFlags(cx - dist, cy - dist);
            case 6:
                return WorldMap.getTileFlags(cx - dist, cy + dist);
            case 9:
                return WorldMap.getTileFlags(cx + dist, cy - dist);
            case 12:
                return WorldMap.getTileFlags(cx + dist, cy + dist);
            default:
                return 30;
        }
    }

    /**
     * Lands the leader on a stack when packed names a kind 5 unit whose stack top matches the
     * leader's height exactly. A top at subPhase 1 needs depthY - posY >> 8 to equal 6. The top
     * links to the leader, and args[14] lets updateBlock finish the landing.
     */
    public final boolean tryLink(int packed) {
        Unit unit;
        Unit root;
        if ((packed & 0x80) != 0
                && (unit = unitAt(packed)).kind == 5
                && (root = rootOf(unit)).subPhase * 6 == depthY - posY >> 8) {
            root.linked = this;
            setArg(14, true);
            return true;
        }
        return false;
    }

    /**
     * When the tile ahead is entity-free large-type terrain, checks up to three cells six steps
     * away on the sides the facing selects. The first marked unit found there goes to
     * attackTarget.
     */
    final boolean tryAttackNear() {
        int terr;
        if (!WorldMap.isLargeType(terr = terrainHere())) {
            return false;
        }
        if ((terr & 0x80) == 0) {
            Unit unit = null;
            switch (dirBits) {
                case 3:
                    if ((unit = unitAt(WorldMap.getTileFlags(cellX - 6, cellY))) == null
                            && (unit = unitAt(WorldMap.getTileFlags(cellX, cellY + 6))) == null) {
                        unit = unitAt(WorldMap.getTileFlags(cellX - 6, cellY + 6));
                    }
                    break;
                case 6:
                    if ((unit = unitAt(WorldMap.getTileFlags(cellX + 6, cellY))) == null
                            && (unit = unitAt(WorldMap.getTileFlags(cellX, cellY + 6))) == null) {
                        unit = unitAt(WorldMap.getTileFlags(cellX + 6, cellY + 6));
                    }
                    break;
                case 9:
                    if ((unit = unitAt(WorldMap.getTileFlags(cellX - 6, cellY))) == null
                            && (unit = unitAt(WorldMap.getTileFlags(cellX, cellY - 6))) == null) {
                        unit = unitAt(WorldMap.getTileFlags(cellX - 6, cellY - 6));
                    }
                    break;
                case 12:
                    if ((unit = unitAt(WorldMap.getTileFlags(cellX, cellY - 6))) == null
                            && (unit = unitAt(WorldMap.getTileFlags(cellX + 6, cellY))) == null) {
                        unit = unitAt(WorldMap.getTileFlags(cellX + 6, cellY - 6));
                    }
                    break;
                default:
                    break;
            }
            if (unit != null) {
                return attackTarget(unit);
            }
        }
        return false;
    }

    /**
     * Starts an interaction with unit. It lifts the top of a block stack, a bomb resting in pair 4
     * or a pot resting in pair 0, or it collects a kind 18 pickup. It returns false for any other
     * kind or state.
     */
    final boolean attackTarget(Unit unit) {
        switch (unit.kind) {
            case 5: {
                Unit dir = rootOf(unit);
                setPhase(6);
                dir.linked = this;
                target = dir;
                return true;
            }

            case 13:
                if ((unit.action & 0xfe) == 4) {
                    setPhase(6);
                    unit.linked = this;
                    unit.setAction(8, true);
                    unit.targetY = depthY - 6144;
                    target = unit;
                    return true;
                }
                break;

            case 18:
                // Actions 0 to 3 name the item slot. Slot 3 is selected only when this pickup is
                // its first.
                if (unit.action >= 0 && unit.action <= 3) {
                    itemCounts[unit.action]++;
                    if (unit.action != 3 || itemCounts[3] <= 1) {
                        selectedKind = (byte) unit.action;
                    }
                }
                lastSpawned = unit;
                // The pickup moves to the leader's X, 1 pixel deeper and 22 pixels above where it
                // lay.
                lastSpawned.posX = leader.posX;
                lastSpawned.depthY += 256;
                lastSpawned.posY -= 5632;
                GameCanvas.needsRedraw = true;
                setPhase(14);
                return true;

            case 24:
                if ((unit.action & 0xfe) == 0) {
                    setPhase(6);
                    unit.linked = this;
                    unit.setAction(2, true);
                    unit.targetY = depthY - 6144;
                    target = unit;
                    return true;
                }
                break;

            default:
                break;
        }
        return false;
    }

    /**
     * Sidesteps on tiles 26 to 29. The unit must be moving and not facing along the diagonal the
     * tile excludes, and the matching diagonal neighbour must be entity-free large-type terrain.
     * Tiles 26 and 28 start actionA, 27 and 29 start actionB, and args[flag] is set so trySteer
     * keeps the sidestep. Any other tile value returns false.
     */
    final boolean tryTurnAside(int terr, int actionA, int actionB, int flag) {
        if (velX == 0) {
            return false;
        }
        int neighbour = 0;
        switch (terr) {
            case 26:
                if (dirBits != 3 && dirBits != 12) {
                    neighbour = WorldMap.getTileFlags(cellX - 1, cellY + 1);
                    break;
                }
                return false;
            case 27:
                if (dirBits != 9 && dirBits != 6) {
                    neighbour = WorldMap.getTileFlags(cellX - 1, cellY - 1);
                    break;
                }
                return false;
            case 28:
                if (dirBits != 9 && dirBits != 6) {
                    neighbour = WorldMap.getTileFlags(cellX + 1, cellY + 1);
                    break;
                }
                return false;
            case 29:
                if (dirBits != 3 && dirBits != 12) {
                    neighbour = WorldMap.getTileFlags(cellX + 1, cellY - 1);
                    break;
                }
                return false;
            default:
                break;
        }

        if (WorldMap.isLargeType(neighbour) && unitAt(neighbour) == null) {
            if (terr == 26 || terr == 28) {
                setAction(actionA, false);
                setArg(flag, true);
                return true;
            }
            if (terr == 27 || terr == 29) {
                setAction(actionB, false);
                setArg(flag, true);
                return true;
            }
        }
        return false;
    }

    /**
     * Leader logic, dispatched on phase. Each branch reads keys, the tile ahead and linked units,
     * then either changes phase or adjusts velX and offsetY for tick to apply.
     */
    final void updateLeader() {
        if (prevDirBits == dirBits) {
            stableTicks++;
        } else {
            stableTicks = 0;
        }
        prevDirBits = dirBits;
        updateCell();
        dispatch:
        switch (phase) {
            case 0: {
                // Standing on tile 23 switches GameCanvas to state 16, as running out of energy
                // does.
                if (WorldMap.getTileFlags(cellX, cellY) == 23) {
                    stance = -1;
                    GameCanvas.setState(16);
                    return;
                }
                posY = depthY;
                // Held directions walk with action 4. After a stop, motion is reloaded once the
                // way ahead opens.
                if (trySteer(4)) {
                    if (velX == 0 && !isBlocked()) {
                        loadFrameStats();
                    }
                } else if ((GameCanvas.prevKeys & 0x100) != 0) {
                    setAction(0, false);
                    if (tryAttackNear()) {
                        return;
                    }
                    if (!holdPosition) {
                        setPhase(12);
                    }
                } else {
                    // keysPressed bits: 0x10 jumps, 0x20 and 0x80 cycle items, and 0x40 uses the
                    // selected item. Slot 3 heals 6 energy, capped at maxEnergy, and selection
                    // moves on once the slot is empty.
                    if ((GameCanvas.keysPressed & 0x10) != 0) {
                        setPhase(13);
                        return;
                    }
                    if ((GameCanvas.keysPressed & 0x20) != 0) {
                        cycleKind(true);
                        return;
                    }
                    if ((GameCanvas.keysPressed & 0x80) != 0) {
                        cycleKind(false);
                        return;
                    }
                    if ((GameCanvas.keysPressed & 0x40) != 0) {
                        if (selectedKind == 3) {
                            energy += 6;
                            if (energy > maxEnergy) {
                                energy = maxEnergy;
                            }
                            itemCounts[3]--;
                            if (itemCounts[3] <= 0) {
                                cycleKind(true);
                            }
                            GameCanvas.needsRedraw = true;
                            return;
                        }
                        if (tryUseItem()) {
                            setPhase(5);
                            return;
                        }
                    } else {
                        setAction(0, false);
                    }
                }
                int cellType = cellTypeHere();
                setArg(12, false);
                // Plain terrain ahead. Values 9 to 22 are walkable, and 1 to 8 are walkable only
                // with facing bit 2 set, where moving starts the drop phase 4. Any other value
                // tries a sidestep and otherwise stops.
                if ((cellType & 0x80) == 0) {
                    if (cellType != 0 && (cellType >= 9 || (dirBits & 2) != 0) && cellType < 23) {
                        if (cellType < 9 && (dirBits & 2) != 0 && velX != 0) {
                            setPhase(4);
                        }
                    } else {
                        if (tryTurnAside(cellType, 8, 6, 12)) {
                            return;
                        }
                        offsetY = 0;
                        velX = 0;
                    }
                    int terr;
                    // When prevKeys is exactly 256, only the action key is held, and an entity
                    // directly ahead goes to attackTarget.
                    if (GameCanvas.prevKeys == 256
                            && ((terr = terrainHere()) & 0x80) != 0) {
                        attackTarget(WorldMap.getEntity(terr >> 8));
                        return;
                    }
                    break;
                }
                // An entity ahead stops the leader. A platform in action pair 2 is boarded in
                // riding phase 9.
                Unit unit = WorldMap.getEntity(cellType >> 8);
                velX = 0;
                offsetY = 0;
                if (unit.kind == 10) {
                    if ((unit.action & 0xfe) == 2) {
                        setArg(13, true);
                        setPhase(9);
                        linked = unit;
                        unit.linked = this;
                        return;
                    }
                    break;
                }
                if (GameCanvas.prevKeys == 256) {
                    attackTarget(unit);
                    return;
                }
                break;
            }

            // Hurt: zero energy switches GameCanvas to state 16. After the hurt animation the
            // leader returns to riding, to standing on a stack, or to phase 0.
            case 1:
                other = null;
                if (energy <= 0) {
                    GameCanvas.setState(16);
                    return;
                }
                setAction(12, false);
                if (stackLevel > 0) {
                    offsetY = 0;
                    velX = 0;
                }
                if (animDone) {
                    if (isArgSet(13)) {
                        setPhase(9);
                    } else if (stackLevel > 0 && linked != null) {
                        setPhase(23);
                    } else {
                        setPhase(0);
                    }
                }
                reverseFacing();
                return;

            // Drop: stops at tile 0. On landing it returns to phase 0, or to carry phase 8 when
            // args[11] is set.
            case 4:
                if (cellTypeHere() == 0) {
                    velX = 0;
                    offsetY = 0;
                }
                if (posY >= depthY) {
                    if (!isArgSet(11)) {
                        setPhase(0);
                        return;
                    }
                    setPhase(8);
                    setAction(28, false);
                    return;
                }
                break;

            case 5:
                // After an item use the previous phase resumes; a riding leader's platform is
                // stopped first.
                if (animDone) {
                    if (prevPhase == 9) {
                        Unit lk = linked;
                        linked.offsetY = 0;
                        lk.velX = 0;
                    }
                    setPhase(prevPhase);
                }
                break;

            case 6:
                // Lifting. When the animation ends, the leader carries on the stack (phase 23 with
                // args[11]) or on the ground (phase 8).
                setAction(24, false);
                if (animDone) {
                    if (stackLevel > 0) {
                        setArg(11, true);
                        setPhase(23);
                        return;
                    }
                    setPhase(8);
                    return;
                }
                break;

            case 7:
                // Putting down. target is cleared and the leader returns to the stack or to phase
                // 0.
                if (animDone) {
                    target = null;
                    if (stackLevel > 0) {
                        setPhase(23);
                    } else {
                        setPhase(0);
                    }
                    setAction(0, false);
                    return;
                }
                break;

            case 8: {
                // Carrying walk with action 30. The action key puts the held object down: a bomb
                // is thrown. Otherwise the tile ahead must be free large-type terrain, or tile 24
                // for a pot; a block may also go onto a stack whose top is at subPhase 0.
                posY = depthY;
                Object unused = null;
                if (trySteer(30)) {
                    if (velX == 0 && !isBlocked()) {
                        loadFrameStats();
                    }
                } else if ((GameCanvas.keysPressed & 0x100) != 0) {
                    offsetY = 0;
                    velX = 0;
                    if (target.kind == 13) {
                        target.setAction(6, true);
                        setPhase(7);
                        return;
                    }
                    int terr = terrainHere();
                    Unit occupant;
                    if ((occupant = unitAt(terr)) != null) {
                        if (target.kind == 24) {
                            return;
                        }
                        if (occupant.kind != 5) {
                            return;
                        }
                        if (rootOf(occupant).subPhase > 0) {
                            return;
                        }
                    }
                    int kindId;
                    if ((kindId = terr & 0x7F) == 24 && target.kind == 24) {
                        setPhase(7);
                        return;
                    }
                    if (!WorldMap.isLargeType(kindId)) {
                        return;
                    }
                    setPhase(7);
                } else {
                    setAction(28, false);
                }
                // Any entity on the next tile stops the walk. Tiles below 9 or from 23 up try a
                // sidestep with actions 34 and 32 before stopping.
                int cellType = cellTypeHere();
                if (unitAt(cellType) != null) {
                    offsetY = 0;
                    velX = 0;
                    return;
                }
                if (cellType < 9 || cellType >= 23) {
                    if (tryTurnAside(cellType, 34, 32, 12)) {
                        return;
                    }
                    offsetY = 0;
                    velX = 0;
                }
                setArg(12, false);
                return;
            }

            // Riding: steering points the cell at the platform's neighbour in that direction.
            // Holding one facing for more than 10 ticks toward a tile from 9 to 20 places the
            // leader one cell beyond that neighbour, in phase 0.
            case 9: {
                if (trySteer(4)) {
                    int packed = WorldMap.offsetCoords(linked.cellX, linked.cellY, dirBits);
                    cellX = packed >> 16;
                    cellY = packed & 0xFFFF;
                    if (prevDirBits == dirBits) {
                        int cellTy;
                        if ((cellTy = cellTypeHere()) >= 9 && cellTy < 21) {
                            if (stableTicks > 10) {
                                linked.linked = null;
                                linked = null;
                                int next = WorldMap.offsetCoords(cellX, cellY, dirBits);
                                cellX = next >> 16;
                                cellY = next & 0xFFFF;
                                placeAt(cellX, cellY);
                                setPhase(0);
                                return;
                            }
                            offsetY = 0;
                            velX = 0;
                            return;
                        }
                        offsetY = 0;
                        velX = 0;
                        return;
                    }
                    break;
                }
                // keysPressed exactly 64 uses the item. Firing slot 0 from a platform pushes the
                // platform the opposite way at velX 512 and offsetY 256 and turns it around.
                if (GameCanvas.keysPressed == 64) {
                    if (selectedKind == 3) {
                        energy += 6;
                        if (energy > maxEnergy) {
                            energy = maxEnergy;
                        }
                        itemCounts[3]--;
                        if (itemCounts[3] <= 0) {
                            cycleKind(true);
                        }
                        GameCanvas.needsRedraw = true;
                        return;
                    }
                    if (tryUseItem()) {
                        setPhase(5);
                        if (selectedKind == 0) {
                            if ((dirBits & 1) == 0) {
                                linked.velX = -512;
                            } else {
                                linked.velX = 512;
                            }
                            if ((dirBits & 8) == 0) {
                                linked.offsetY = -256;
                            } else {
                                linked.offsetY = 256;
                            }
                            linked.dirBits = (byte) (15 - dirBits);
                            return;
                        }
                    }
                    break;
                }
                if ((GameCanvas.keysPressed & 0x20) != 0) {
                    cycleKind(true);
                    return;
                }
                if ((GameCanvas.keysPressed & 0x80) != 0) {
                    cycleKind(false);
                    return;
                }
                setAction(0, false);
                return;
            }

            case 12:
                // Swing: action 10 starts on the first tick. From the third tick the swing strikes
                // overlapping units, 1 damage in action pair 10 and 2 otherwise.
                if (phaseTicks == 1) {
                    setAction(10, false);
                }
                if (phaseTicks > 2) {
                    if ((action & 0xfe) == 10) {
                        findNeighbor(1);
                    } else {
                        findNeighbor(2);
                    }
                }
                if (animDone) {
                    GameCanvas.stateTick = 0;
                    if (stackLevel > 0) {
                        setPhase(23);
                        return;
                    }
                    setPhase(0);
                    return;
                }
                break;

            case 13:
                // Jump, by action pair: 18 takes off, 20 is airborne, 22 lands.
                switch (action & 0xfe) {
                    case 18:
                        // When take-off ends, a leader on blocks gets its ground line back at the
                        // stack's base, and the next tile decides whether motion continues.
                        // tryLink then checks the tile ahead, the cells three steps back and
                        // forward along the facing, and the tile beyond for a stack top at the
                        // leader's height.
                        if (animDone) {
                            if (stackLevel > 0) {
                                depthY = posY + stackLevel * 1536;
                            }
                            updateCell();
                            setAction(20, false);
                            linked = null;
                            int cellType;
                            if (((cellType = cellTypeHere()) & 0x7F) >= 24) {
                                offsetY = 0;
                                velX = 0;
                            }
                            if (cellType < 9 && cellType > 0 && (dirBits & 2) == 0) {
                                velX = 0;
                                offsetY = 0;
                            } else if (cellType < 9 && cellType > 0 && (dirBits & 2) != 0) {
                                int ahead = aheadCell();
                                placeAt(ahead >> 16, ahead & 0xFFFF);
                            } else if (cellType == 0) {
                                velX = 0;
                                offsetY = 0;
                            }
                            Unit occupant;
                            if ((occupant = unitAt(cellType)) != null) {
                                if (occupant.kind == 5) {
                                    occupant = rootOf(occupant);
                                    if (heightAboveGround() > (occupant.subPhase + 1) * 6) {
                                        return;
                                    }
                                }
                                if (occupant.kind != 10) {
                                    offsetY = 0;
                                    velX = 0;
                                }
                            }
                            int terr;
                            if (((terr = terrainHere()) & 0x80) == 0) {
                                int ahead;
                                int aheadX = (ahead = WorldMap.offsetCoordsPacked(cellX, cellY, dirBits)) >> 16;
                                int aheadY = ahead & 0xFFFF;
                                int tileAt = WorldMap.getTileFlags(aheadX, aheadY);
                                if (!tryLink(tileAt)
                                        && !tryLink(offsetCell(aheadX, aheadY, dirBits, -3))
                                        && !tryLink(offsetCell(aheadX, aheadY, dirBits, 3))
                                        && !WorldMap.isSmallType(tileAt)
                                        && (tileAt & 0x80) == 0) {
                                    int beyond;
                                    tryLink(WorldMap.getTileFlags(
                                            (beyond = WorldMap.offsetCoordsPacked(aheadX, aheadY, dirBits)) >> 16,
                                            beyond & 0xFFFF));
                                    return;
                                }
                            }
                        }
                        break dispatch;

                    case 20: {
                        int cellType;
                        // Airborne over a small-type tile with facing bit 2 clear: an entity tile
                        // ahead stops motion. If the leader is higher than the step, 6 pixels per
                        // tile value (tile 2 needs more than 12), it moves onto the step at 2
                        // pixels in X and 1 in depth per tick. Otherwise it stops.
                        if (WorldMap.isSmallType(cellType = cellTypeHere())
                                && (dirBits & 2) == 0) {
                            int ab;
                            int tf;
                            if (((tf = WorldMap.getTileFlags(
                                    (ab = aheadCell()) >> 16,
                                    ab & 0xFFFF)) & 0x80) != 0) {
                                velX = 0;
                                offsetY = 0;
                            } else if (heightAboveGround() > cellType * 6) {
                                if (dirBits == 9) {
                                    velX = -512;
                                    offsetY = -256;
                                } else if (dirBits == 12) {
                                    velX = 512;
                                    offsetY = -256;
                                } else if (dirBits == 6) {
                                    velX = 512;
                                    offsetY = 256;
                                } else if (dirBits == 3) {
                                    velX = -512;
                                    offsetY = 256;
                                }
                                int ahead = aheadCell();
                                placeAt(ahead >> 16, ahead & 0xFFFF);
                                // Once set, landing needs velY > 0 as well as reaching the ground;
                                // enterLeaderPhase clears it.
                                recalled = true;
                            } else {
                                velX = 0;
                                offsetY = 0;
                            }
                        } else if (cellType < 9 && cellType > 0
                                && (dirBits & 2) != 0) {
                            int ahead = aheadCell();
                            placeAt(ahead >> 16, ahead & 0xFFFF);
                        } else if (cellType == 0) {
                            velX = 0;
                            offsetY = 0;
                        } else if ((cellType & 0x7F) >= 24) {
                            offsetY = 0;
                            velX = 0;
                        }
                        Unit unit;
                        // Dropping below the top of a stack in this same cell snaps the leader
                        // onto it when the cells match and velY is positive; otherwise motion
                        // stops.
                        if ((unit = unitAt(WorldMap.getTileFlags(cellX, cellY))) != null
                                && unit.kind == 5
                                && unit.linked != this
                                && heightAboveGround() < (unit.subPhase + 1) * 6) {
                            if (WorldMap.packCoords(cellX, cellY) == WorldMap.packCoords(
                                    unit.cellX, unit.cellY)
                                    && velY > 0) {
                                linked = unit;
                                posY = depthY - ((unit.subPhase + 1) * 6 << 8);
                                targetY = depthY;
                                setPhase(23);
                                return;
                            }
                            offsetY = 0;
                            velX = 0;
                        }
                        Unit occupant;
                        // A stack ahead: above its top (plus the step of a small-type tile) the
                        // leader lands on it when the cells match and it is not rising, or keeps
                        // flying. At or below the top, motion stops. A free platform not in pair 4
                        // and no higher than the leader is boarded in phase 16.
                        if ((occupant = unitAt(cellType)) != null) {
                            if (occupant.kind == 5) {
                                occupant = rootOf(occupant);
                                if (heightAboveGround() > (occupant.subPhase + 1 + (WorldMap
                                        .isSmallType(cellType)
                                        ? WorldMap.getTileIndex(cellType)
                                        : 0)) * 6) {
                                    if (WorldMap.packCoords(cellX, cellY) == WorldMap.packCoords(
                                            occupant.cellX, occupant.cellY) && velY >= 0) {
                                        linked = occupant;
                                        posY = depthY - ((occupant.subPhase + 1) * 6 << 8);
                                        targetY = depthY;
                                        setPhase(23);
                                        return;
                                    }
                                    break dispatch;
                                }
                                offsetY = 0;
                                velX = 0;
                            }
                            if (occupant.kind != 10) {
                                offsetY = 0;
                                velX = 0;
                            } else {
                                int i;
                                if ((i = occupant.action & 0xfe) != 4
                                        && occupant.heightAboveGround() <= heightAboveGround()
                                        && occupant.linked == null) {
                                    occupant.linked = this;
                                    linked = occupant;
                                    setPhase(16);
                                }
                            }
                        }
                        if (recalled) {
                            if (velY > 0 && posY >= depthY) {
                                setAction(22, false);
                                return;
                            }
                            break dispatch;
                        }
                        if (posY >= depthY) {
                            setAction(22, false);
                            return;
                        }
                        break dispatch;
                    }

                    case 22:
                        setPhase(0);
                        break;

                    default:
                        break;
                }
                return;

            case 14:
                // The collected pickup shows for 4 ticks, then is removed.
                if (phaseTicks > 3) {
                    setPhase(0);
                    lastSpawned.remove(true);
                    return;
                }
                break;

            case 16: {
                // Riding a moving platform: steering moves a probe point at posX + velX, posY +
                // offsetY. Jumping leaves from the current cell and the action key plays action
                // 10. The leader steps off only onto a walkable tile one step past the platform's
                // cell, or transfers to another platform it meets.
                marksCell = false;
                if (!trySteer(0)) {
                    if ((GameCanvas.keysPressed & 0x10) != 0) {
                        placeAt(cellX, cellY);
                        linked.linked = null;
                        setPhase(13);
                        return;
                    }
                    if ((GameCanvas.prevKeys & 0x100) != 0) {
                        setAction(10, false);
                        return;
                    }
                    if ((action & 0xfe) != 10 || animDone) {
                        setAction(0, false);
                    }
                }
                targetX = posX + velX;
                targetY = posY + offsetY;
                int nextCell = WorldMap.toGridCell(targetX >> 8, targetY >> 8);
                int ahead = WorldMap.offsetCoords(nextCell >> 16, nextCell & 0xFFFF, dirBits);
                int tileAhead = WorldMap.getTileFlags(ahead >> 16, ahead & 0xFFFF);
                Unit occupant = unitAt(tileAhead);
                if (tileAhead >= 9 && tileAhead != 23) {
                    cellX = nextCell >> 16;
                    cellY = nextCell & 0xFFFF;
                    if (WorldMap.packCoords(cellX, cellY) == WorldMap.packCoords(linked.cellX, linked.cellY)) {
                        return;
                    }
                    if (occupant != null) {
                        if (occupant.kind == 10) {
                            linked.linked = null;
                            linked = occupant;
                            occupant.linked = this;
                            return;
                        }
                        offsetY = 0;
                        velX = 0;
                        return;
                    }
                    if (velX != 0) {
                        int pastLinked;
                        int center = WorldMap.cellCenter((pastLinked = WorldMap.offsetCoordsPacked(linked.cellX, linked.cellY, dirBits)) >> 16, pastLinked & 0xFFFF);
                        posX = center >> 16 << 8;
                        depthY = (center & 0xFFFF) << 8;
                        linked.linked = null;
                        linked = null;
                        setPhase(0);
                        return;
                    }
                    break;
                }
                offsetY = 0;
                velX = 0;
                return;
            }

            case 18:
                // Hop onto a stack of equal height: take-off, then 4 ticks moving a quarter of the
                // starting distance per tick toward 6 pixels above the block, then landing into
                // phase 23.
                switch (action & 0xfe) {
                    case 18:
                        if (animDone) {
                            setAction(20, false);
                            velX = linked.posX - posX >> 2;
                            velY = linked.posY - 1536 - posY >> 2;
                            accelY = 0;
                            offsetY = 0;
                            return;
                        }
                        break dispatch;

                    case 20:
                        if (ticks == 4) {
                            setAction(22, false);
                            return;
                        }
                        if (ticks == 2) {
                            depthY = linked.depthY + 10;
                            return;
                        }
                        break dispatch;

                    case 22:
                        if (animDone) {
                            if (stackLevel == 0) {
                                depthY = posY;
                            }
                            setPhase(23);
                            break;
                        }
                        break dispatch;

                    default:
                        break;
                }
                return;

            case 19:
                // Hurt reaction that faces 9, then returns to carrying when args[11] is set.
                dirBits = 9;
                setAction(12, false);
                if (animDone) {
                    if (isArgSet(11)) {
                        setPhase(8);
                        return;
                    }
                    setPhase(0);
                    return;
                }
                reverseFacing();
                return;

            case 21:
                // Step-off: with facing bit 2 clear it ends once posY is above depthY, otherwise
                // on reaching the ground. Both cases snap to the cell and resume carrying or phase
                // 0.
                if ((dirBits & 2) == 0) {
                    if (posY < depthY) {
                        if (isArgSet(11)) {
                            setPhase(8);
                        } else {
                            setPhase(0);
                        }
                        linked = null;
                        placeAt(cellX, cellY);
                        return;
                    }
                    break;
                }
                if (posY >= depthY) {
                    if (isArgSet(11)) {
                        setPhase(8);
                    } else {
                        setPhase(0);
                    }
                    linked = null;
                    placeAt(cellX, cellY);
                    return;
                }
                break;

            case 23: {
                // On a stack the ground line follows the block below, half a pixel deeper, and the
                // cell stays unmarked.
                marksCell = false;
                depthY = linked.depthY + 128;
                if (!trySteer(isArgSet(11) ? 30 : 4)) {
                    // The action key probes the tile ahead at ground height (stackLevel * 1536
                    // added back). While carrying, it puts down onto a tile from 9 to 20 or onto a
                    // stack no higher than this one. Otherwise it lifts the top of an equal-height
                    // stack, or swings.
                    if ((GameCanvas.prevKeys & 0x100) != 0) {
                        offsetY = 0;
                        velX = 0;
                        targetX = posX + velX;
                        targetY = posY + offsetY + stackLevel * 1536;
                        int nextCell;
                        int ahead;
                        int b = WorldMap.getTileFlags((ahead = WorldMap.offsetCoordsPacked(
                                (nextCell = WorldMap.toGridCell(targetX >> 8, targetY >> 8)) >> 16,
                                nextCell & 0xFFFF, dirBits)) >> 16, ahead & 0xFFFF);
                        Unit occupant = unitAt(b);
                        if (isArgSet(11)) {
                            if (occupant != null) {
                                if (occupant.kind != 5) {
                                    break;
                                }
                                if (rootOf(occupant).subPhase > stackLevel) {
                                    return;
                                }
                            }
                            if (b < 9) {
                                break;
                            }
                            if ((b & 0x7F) > 20) {
                                return;
                            }
                            target = null;
                            setPhase(7);
                        } else {
                            if (occupant != null && occupant.kind == 5) {
                                Unit top;
                                if ((top = rootOf(occupant)).subPhase > stackLevel) {
                                    return;
                                }
                                if (top.subPhase == stackLevel) {
                                    top.linked = this;
                                    target = top;
                                    setPhase(6);
                                    return;
                                }
                            }
                            if (!holdPosition) {
                                setPhase(12);
                            }
                        }
                    } else {
                        if ((GameCanvas.keysPressed & 0x10) != 0 && !isArgSet(11)) {
                            setPhase(13);
                            return;
                        }
                        if ((GameCanvas.keysPressed & 0x20) != 0) {
                            cycleKind(true);
                            return;
                        }
                        if ((GameCanvas.keysPressed & 0x80) != 0) {
                            cycleKind(false);
                            return;
                        }
                        if (isArgSet(11)) {
                            setAction(28, false);
                        } else {
                            setAction(0, false);
                        }
                    }
                }
                // When the tile ahead is 9 to 20 or holds an entity, the probe cell is taken. A
                // stack no higher than the current block becomes the new support. Moving past the
                // current stack's cell starts step-off phase 21 one cell beyond it.
                targetX = posX + velX;
                targetY = posY + offsetY + stackLevel * 1536;
                int nextCell = WorldMap.toGridCell(targetX >> 8, targetY >> 8);
                int ahead;
                int tileAhead = WorldMap.getTileFlags(
                        (ahead = WorldMap.offsetCoordsPacked(cellX, cellY, dirBits)) >> 16,
                        ahead & 0xFFFF);
                Unit occupant = unitAt(tileAhead);
                if (tileAhead >= 9 && tileAhead <= 20 || occupant != null) {
                    cellX = nextCell >> 16;
                    cellY = nextCell & 0xFFFF;
                    if (WorldMap.packCoords(cellX, cellY) == WorldMap.packCoords(linked.cellX, linked.cellY)) {
                        return;
                    }
                    if (occupant != null) {
                        Unit top;
                        if ((top = rootOf(occupant)).kind == 5 && top.subPhase < stackLevel) {
                            linked = top;
                            setPhase(23);
                            return;
                        }
                        offsetY = 0;
                        velX = 0;
                        return;
                    }
                    if (velX != 0) {
                        int pastLinked;
                        int center = WorldMap.cellCenter((pastLinked = WorldMap.offsetCoordsPacked(linked.cellX, linked.cellY, dirBits)) >> 16, pastLinked & 0xFFFF);
                        posX = center >> 16 << 8;
                        depthY = (center & 0xFFFF) << 8;
                        setPhase(21);
                        return;
                    }
                    break;
                }
                offsetY = 0;
                velX = 0;
                return;
            }

            case 24:
                switch (action & 0xfe) {
                    // Grip climb. Action 40 hangs until its animation ends, then returns to phase
                    // 0. In action 42 the frame number gives how many steps past the anchor the
                    // leader has climbed, and jumping releases it there.
                    case 40:
                        if (animDone) {
                            linked = null;
                            setPhase(0);
                            return;
                        }
                        break;

                    case 42: {
                        int i = WorldMap.offsetCoordsPacked(anchorX, anchorY, dirBits);
                        int steps;
                        int lift;
                        // Frame 82 gives 2 steps and stepOffsetsA[2] = 9, so a release puts posY 9
                        // pixels below depthY.
                        if (frameIndex >= 80) {
                            steps = frameIndex - 80;
                            lift = stepOffsetsA[steps];
                        } else {
                            steps = frameIndex - 70;
                            lift = stepOffsetsB[steps];
                        }
                        for (int step = 0; step < steps; step++) {
                            i = WorldMap.offsetCoordsPacked(i >> 16, i & 0xFFFF, dirBits);
                        }
                        cellX = i >> 16;
                        cellY = i & 0xFFFF;
                        if ((GameCanvas.keysPressed & 0x10) != 0) {
                            placeAt(i >> 16, i & 0xFFFF);
                            posY = depthY + (lift << 8);
                            setPhase(13);
                            return;
                        }
                        break;
                    }

                    default:
                        return;
                }
                break;

            case 26:
                // Phase 26 does nothing.
                return;

            default:
                break;
        }
    }

    /**
     * Spawns the selected item ahead of the leader and starts the throw action 46. Slot 3 and no
     * selection spawn nothing and return false.
     */
    final boolean tryUseItem() {
        Unit unit = null;
        if (selectedKind == 0) {
            unit = spawnChild(12, 0);
        } else if (selectedKind == 1) {
            unit = spawnChild(17, 0);
        } else if (selectedKind == 2) {
            unit = spawnChild(25, 0);
        }

        if (unit == null) {
            return false;
        }
        // Kind 12 starts one cell ahead, at the leader's current height.
        if (unit.kind == 12) {
            int ahead = WorldMap.offsetCoordsPacked(cellX, cellY, dirBits);
            unit.placeAt(ahead >> 16, ahead & 0xFFFF);
            unit.setPhase(0);
            unit.posY += posY - depthY;
        } else if (unit.kind == 17) {
            unit.setArg(10, true);
            int ahead = WorldMap.offsetCoords(cellX, cellY, dirBits);
            for (int i = 0; i < 4; i++) {
                ahead = WorldMap.offsetCoords(ahead >> 16, ahead & 0xFFFF, dirBits);
            }
            unit.placeAt(ahead >> 16, ahead & 0xFFFF);
            unit.updateCell();
            unit.posY = unit.depthY - 4608;
        } else if (unit.kind == 25) {
            int ahead = WorldMap.offsetCoordsPacked(cellX, cellY, dirBits);
            for (int i = 0; i < 4; i++) {
                ahead = WorldMap.offsetCoords(ahead >> 16, ahead & 0xFFFF, dirBits);
            }
            unit.placeAt(ahead >> 16, ahead & 0xFFFF);
            unit.updateCell();
            unit.posY = unit.depthY - 3840;
        }
        setAction(46, false);
        return true;
    }

    /**
     * Runs after setPhase has stored the phase. Each entry clears recalled and turns cell marking
     * back on before the phase-specific work.
     */
    final void enterLeaderPhase() {
        // Every phase change of the leader resets the camera offset that updateGrip shifts.
        WorldMap.setCameraOffset((byte) 32, (byte) 32);
        recalled = false;
        marksCell = true;
        switch (phase) {
            case 0:
                // Phase 0 drops any target and stack height, snaps to the cell centre, and clears
                // the carry (11) and ride (13) args.
                target = null;
                stackLevel = 0;
                updateCell();
                placeAt(cellX, cellY);
                setArg(11, false);
                setArg(13, false);
                setAction(0, false);
                return;

            case 1:
                // A hurt leader on the ground lets go of anything except a platform, then faces
                // the unit that hit it.
                if (linked != null && linked.kind != 10 && stackLevel == 0) {
                    linked = null;
                }
                faceTowards(other);
                GameCanvas.playSound(9);
                return;

            case 4: {
                setAction(38, false);
                int cellType;
                // Dropping toward facing bit 2 onto a step moves straight to the cell aheadCell
                // gives.
                if ((cellType = cellTypeHere()) > 0 && cellType < 9 && (dirBits & 2) != 0) {
                    int ahead = aheadCell();
                    placeAt(ahead >> 16, ahead & 0xFFFF);
                    return;
                }
                break;
            }

            case 7:
                setArg(11, false);
                setAction(26, false);
                break;

            case 8:
                setAction(28, false);
                stackLevel = 0;
                setArg(11, true);
                return;

            case 13: {
                int tile;
                // The take-off cell is saved as lastSafeCell when it is large-type terrain or tile
                // 21.
                if (WorldMap.isLargeType(tile = WorldMap.getTileFlags(cellX, cellY)) || tile == 21) {
                    lastSafeCell = (cellX << 16) + cellY;
                }
                // Jumping beside a kind 14 grip whose action pair is not 0 grabs it instead. The
                // grip is tested 24 rows further on, and a facing counts only across its mirrored
                // side. The row shift is undone on both paths.
                for (int i = 0; i < WorldMap.activeCount; i++) {
                    Unit unit;
                    if ((unit = WorldMap.entityPool[i]).kind == 14 && (unit.action & 0xfe) != 0
                            && unit != linked) {
                        unit.cellY += 24;
                        if (inZone(unit, -10, 10, -2, 18)
                                && (!unit.flags[0] && (dirBits == 9 || dirBits == 6)
                                || unit.flags[0] && (dirBits == 12 || dirBits == 3))) {
                            if (linked != null) {
                                linked.linked = null;
                                linked = null;
                            }
                            linked = unit;
                            setPhase(24);
                            unit.cellY -= 24;
                            return;
                        }
                        unit.cellY -= 24;
                    }
                }
                setAction(18, false);
                Unit unit;
                // Jumping at a block stack: a lower top makes a normal jump, and an equal top
                // starts hop phase 18.
                if ((unit = unitAt(terrainHere())) != null && unit.kind == 5) {
                    Unit root;
                    if ((root = rootOf(unit)).subPhase < stackLevel) {
                        return;
                    }
                    if (root.subPhase == stackLevel) {
                        setPhase(18);
                        linked = root;
                        return;
                    }
                }
                break;
            }

            case 14:
                cooldown = 5;
                // Shows a message by lastSpawned's action: local string 3 for items 0 and 2, local
                // string 2 for item 1, and string 5 for item 3. Item 3 does not change
                // selectedKind.
                switch (lastSpawned.action) {
                    case 0:
                        selectedKind = 0;
                        GameCanvas.clearKeys();
                        GameCanvas.showingDialog = true;
                        GameCanvas.setState(2);
                        GameCanvas.message = WorldMap.localStrings[3];
                        GameCanvas.centerText = true;
                        GameCanvas.toastTimer = 20;
                        GameCanvas.playSound(4);
                        break;
                    case 1:
                        selectedKind = 1;
                        GameCanvas.clearKeys();
                        GameCanvas.showingDialog = true;
                        GameCanvas.setState(2);
                        GameCanvas.message = WorldMap.localStrings[2];
                        GameCanvas.centerText = true;
                        GameCanvas.toastTimer = 20;
                        GameCanvas.playSound(4);
                        break;
                    case 2:
                        selectedKind = 2;
                        GameCanvas.clearKeys();
                        GameCanvas.showingDialog = true;
                        GameCanvas.setState(2);
                        GameCanvas.message = WorldMap.localStrings[3];
                        GameCanvas.centerText = true;
                        GameCanvas.toastTimer = 20;
                        GameCanvas.playSound(4);
                        break;
                    case 3:
                        GameCanvas.clearKeys();
                        GameCanvas.showingDialog = true;
                        GameCanvas.setState(2);
                        GameCanvas.message = WorldMap.strings[5];
                        GameCanvas.centerText = true;
                        GameCanvas.toastTimer = 20;
                        GameCanvas.playSound(4);
                        break;
                    default:
                        break;
                }
                setAction(28, false);
                return;

            case 16:
                // Riding starts at the platform's position.
                copyPosFrom(linked);
                setAction(0, false);
                return;

            case 21:
                setAction(38, false);
                // Step-off: with facing bit 2 clear the leader rises 1 pixel per tick with no
                // acceleration. Otherwise it moves down 1 pixel per tick at first and speeds up
                // each tick.
                if ((dirBits & 2) == 0) {
                    velY = -256;
                    accelY = 0;
                    return;
                }
                velY = 256;
                accelY = 256;
                return;

            case 23:
                // The stack level is one above the supporting block. Unless the leader arrives by
                // lifting or putting down, it is placed on that cell, 6 pixels up per level.
                stackLevel = linked.subPhase + 1;
                cellX = linked.cellX;
                cellY = linked.cellY;
                if (prevPhase != 6 && prevPhase != 7) {
                    placeAt(cellX, cellY);
                    posY = depthY - stackLevel * 1536;
                }
                depthY = linked.depthY + 128;
                if (isArgSet(11)) {
                    setAction(28, true);
                    return;
                }
                setAction(0, true);
                return;

            case 24:
                // The anchor lies nine cells from the grip on each axis, on the side facing bits 1
                // and 8 point to. Facing 9 puts it at (grip.cellX + 9, grip.cellY + 9).
                marksCell = false;
                setAction(40, true);
                if ((dirBits & 1) == 0) {
                    anchorX = linked.cellX - 9;
                } else {
                    anchorX = linked.cellX + 9;
                }
                if ((dirBits & 8) == 0) {
                    anchorY = linked.cellY - 9;
                } else {
                    anchorY = linked.cellY + 9;
                }
                cellX = anchorX;
                cellY = anchorY;
                placeAt(anchorX, anchorY);
                posY = depthY;
                return;

            case 28:
                setAction(48, false);
                return;

            default:
                break;
        }
    }

    /**
     * Kind 25 strikes overlapping units for 1 damage each tick until its animation ends.
     */
    final void updateItemEffect() {
        findNeighbor(1);
        if (animDone) {
            remove(true);
        }
    }

    /**
     * Forward moves the slot index down by one and backward moves it up by one, both modulo 4,
     * stopping at the first slot with items. From 0 forward the order is 3, 2, 1, 0, so the
     * starting slot is checked last. After four empty slots selectedKind becomes -1.
     */
    public final void cycleKind(boolean forward) {
        byte index = selectedKind;
        byte tries = 0;
        while (true) {
            index = (byte) ((forward ? 4 + (byte) (index - 1)
                    : (int) (byte) (index + 1)) % 4);
            if (++tries > 4) {
                selectedKind = -1;
                break;
            }
            if (itemCounts[index] > 0) {
                selectedKind = index;
                break;
            }
        }
        GameCanvas.needsRedraw = true;
    }

    /**
     * Kind 2: phase 0 faces back at the hitter (15 minus its facing), 1 casts, 2 plays the vanish
     * action 6, and 4 idles facing the leader.
     */
    final void enterCasterPhase() {
        switch (phase) {
            case 0:
                dirBits = (byte) (15 - other.dirBits);
                setAction(10, false);
                // Only the teleporting variant keeps moving while hurt.
                if (!isArgSet(0)) {
                    offsetY = 0;
                    velX = 0;
                }
                GameCanvas.playSound(2);
                return;

            case 1:
                if (isArgSet(0)) {
                    faceTowards(leader);
                }
                setAction(4, false);
                return;

            case 2:
                setAction(6, false);
                return;

            case 4:
                faceTowards(leader);
                setAction(0, true);
                break;

            default:
                break;
        }
    }

    final void updateCaster() {
        updateCell();
        switch (phase) {
            case 0:
                reverseFacing();
                // After the hurt animation, zero energy leaves a kind 7 effect and removes the
                // unit. Otherwise the teleporting variant vanishes and the other idles.
                if (animDone) {
                    if (energy <= 0) {
                        spawnChild(7, 0);
                        remove(true);
                        return;
                    }
                    if (isArgSet(0)) {
                        setPhase(2);
                        return;
                    }
                    setPhase(4);
                    return;
                }
                break;

            case 1:
                if (animDone) {
                    // One time in three, with the leader within 30 on both axes, a kind 22 marker
                    // (action 0) appears on the leader. Otherwise a shot flies from the caster
                    // (action 2).
                    if (randRange(0, 2) >= 2 && inZone(leader, -30, 30, -30, 30)) {
                        leader.spawnChild(22, 0);
                    } else {
                        spawnChild(22, 2);
                    }
                    setPhase(4);
                    return;
                }
                break;

            case 2:
                // Action 6 leads to 12. After 10 ticks, action 12 tries each tick to reappear on a
                // random large-type cell around the leader, then plays action 8 before casting.
                switch (action & 0xfe) {
                    case 6:
                        if (animDone) {
                            setAction(12, false);
                            return;
                        }
                        return;

                    case 8:
                        if (animDone) {
                            setPhase(1);
                            break;
                        }
                        return;

                    case 12:
                        if (ticks > 10) {
                            int spot;
                            int spotY = (spot = pickSpawnPos(-4, 4, 15, 25)) & 0xFFFF;
                            int spotX;
                            if (WorldMap.isLargeType(WorldMap.getTileFlags(spotX = spot >> 16, spotY))) {
                                placeAt(spotX, spotY);
                                posY = depthY;
                                setAction(8, true);
                                return;
                            }
                        }
                        return;

                    default:
                        break;
                }
                return;

            case 4:
                // Idling lasts 12 ticks.
                if (ticks >= 12) {
                    if (isArgSet(0)) {
                        setPhase(2);
                        return;
                    }
                    setPhase(1);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Kind 22: action pair 0 is a marker that becomes the damaging pair 4 after 25 ticks. Pair 4
     * hurts the leader on contact for up to 20 ticks. Pair 2 flies and is removed once
     * WorldMap.isInView with margin 30 fails.
     */
    final void updateCasterShot() {
        updateCell();
        switch (action & 0xfe) {
            case 0:
                marksCell = false;
                if (ticks > 25) {
                    setAction(4, true);
                    return;
                }
                break;

            case 2:
                if (!WorldMap.isInView(posX, posY, 30)) {
                    remove(true);
                    return;
                }
                // A shot that has not been turned back hurts the leader unless the leader is
                // swinging (phase 12). A turned-back shot hits other units instead. Either kind of
                // hit removes it.
                if (!isArgSet(0)) {
                    if (leader.phase != 12 && tryHitLeader(false)) {
                        remove(true);
                        return;
                    }
                    break;
                }
                if (findNeighbor(1) != null) {
                    remove(true);
                    return;
                }
                break;

            case 4:
                marksCell = false;
                if (ticks > 20) {
                    remove(true);
                    return;
                }
                if (tryHitLeader(false)) {
                    remove(true);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Kind 1: phase 0 faces the hitter after damage, 1 restarts action 0, 3 takes the next path
     * step, and 4 and 10 chase the leader with actions 2 and 6. Phase 7 leaves a kind 7 effect and
     * removes the unit; 8 plays action 8, 9 plays action 10, and 11 stops and plays action 15.
     */
    final void enterMeleePhase() {
        switch (phase) {
            case 0:
                dirBits = (byte) (15 - other.dirBits);
                setAction(4, false);
                GameCanvas.playSound(2);
                return;

            case 1:
                setAction(0, true);
                return;

            case 2:
                setAction(6, false);
                offsetY = 0;
                velX = 0;
                return;

            case 3:
                stepPath(1, 2);
                return;

            case 4:
                // A failed chase turns the unit around and enters phase 1.
                if (!tryChase(4, 2, leader)) {
                    dirBits = (byte) (15 - dirBits);
                    setPhase(1);
                    return;
                }
                break;

            case 7:
                spawnChild(7, 0);
                remove(true);
                return;

            case 8:
                setAction(8, true);
                return;

            case 9:
                setAction(10, true);
                return;

            case 10:
                if (!tryChase(4, 6, leader)) {
                    setPhase(11);
                    return;
                }
                break;

            case 11:
                offsetY = 0;
                velX = 0;
                setAction(15, true);
                break;

            default:
                break;
        }
    }

    final void updateMelee() {
        updateCell();
        // prevDirBits is refreshed each tick, so setAction compares against this tick's facing.
        prevDirBits = dirBits;
        switch (phase) {
            case 0:
                // After the hurt animation the unit dies at zero energy; otherwise the chase
                // resumes.
                if (animDone) {
                    if (energy <= 0) {
                        setPhase(7);
                        return;
                    }
                    setPhase(4);
                    return;
                }
                reverseFacing();
                return;

            case 1:
                // Phase 1 lasts 6 ticks. Then a leader in the near box starts phase 11, and one in
                // the wider box is chased.
                if (phaseTicks < 6) {
                    return;
                }
                if (inZone(leader, -12, 12, -15, 18)) {
                    setPhase(11);
                    return;
                }
                if (inZone(leader, -31, 31, -15, 46)) {
                    setPhase(4);
                    return;
                }
                break;

            case 2:
                prevDirBits = dirBits;
                // Turns to follow the leader, restarting action 6 and stopping whenever the facing
                // changes, and hurts the leader on contact.
                faceTowards(leader);
                if (prevDirBits != dirBits) {
                    setAction(6, true);
                    offsetY = 0;
                    velX = 0;
                }
                tryHitLeader(false);
                return;

            case 3: {
                // Path following spots the leader in a box from -31 to 31 by -15 to 46. When
                // args[1] is 2 it uses a smaller box, -19 to 19 by -27 to 34. Reaching the target
                // cell takes the next path code.
                int reach = 31;
                int depthMax = 46;
                int depthMin = -15;
                if (args[1] == 2) {
                    reach = 19;
                    depthMax = 34;
                    depthMin = -27;
                }
                if (inZone(leader, -reach, reach, depthMin, depthMax)) {
                    setPhase(4);
                    return;
                }
                if (withinRange(0)) {
                    setPhase(3);
                    return;
                }
                break;
            }

            case 4: {
                // Chasing: a leader in the near box starts phase 9. An open tile ahead, 20 or
                // below, keeps the chase going, re-aimed each time the target cell is within 4.
                // Otherwise the unit enters phase 1.
                int terr = terrainHere();
                if (inZone(leader, -12, 12, -15, 18)) {
                    setPhase(9);
                    return;
                }
                if (!isBlocked() && terr <= 20) {
                    if (withinRange(4)) {
                        tryChase(4, 2, leader);
                        return;
                    }
                    break;
                }
                setPhase(1);
                return;
            }

            case 8:
                // Lasts 51 ticks, then the previous phase resumes.
                if (phaseTicks > 50) {
                    setPhase(prevPhase);
                    return;
                }
                break;

            case 9:
                if (animDone) {
                    setPhase(10);
                    return;
                }
                break;

            case 10: {
                // Hurts the leader on contact. It ends at a blocked tile, a tile above 20, or
                // after 101 ticks.
                tryHitLeader(false);
                int terr = terrainHere();
                if (isBlocked() || terr > 20) {
                    setPhase(1);
                    return;
                }
                if (phaseTicks > 100) {
                    setPhase(1);
                    return;
                }
                if (withinRange(4)) {
                    tryChase(4, 6, leader);
                    return;
                }
                break;
            }

            case 11:
                // Hurts the leader on contact for 31 ticks, then chases.
                tryHitLeader(false);
                if (phaseTicks > 30) {
                    setPhase(4);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Kind 17: without args[11] it strikes overlapping units for 1 damage. Without args[10] it
     * also hurts the leader and ends with its animation; with args[10] it lasts 16 ticks instead.
     */
    final void updateExplosion() {
        updateCell();
        if (!isArgSet(11)) {
            findNeighbor(1);
        }
        if (!isArgSet(10)) {
            tryHitLeader(false);
            if (animDone) {
                remove(true);
                return;
            }
        } else if (ticks > 15) {
            remove(true);
        }
    }

    /**
     * A leader within 4 on both axes sets the level index from args[0] (args[0] 3 gives index 2),
     * then saves and switches GameCanvas to state 1.
     */
    final void updateExit() {
        if (inZone(leader, -4, 4, -4, 4)) {
            WorldMap.levelIndex = args[0] - 1;
            stance = maxEnergy;
            WorldMap.saveGame();
            GameCanvas.setState(1);
        }
    }

    /**
     * Kind 15, with its mode in subPhase. Mode pair 26 follows the leader's position with an
     * action offset by GameCanvas.mode, and is removed once the leader is in its zone. Other modes
     * react when the leader enters the zone in args[1] to args[4].
     */
    final void updateSign() {
        prevDirBits = dirBits;
        if ((subPhase & 0xfe) == 26) {
            linked = leader;
            setAction(subPhase + GameCanvas.mode, false);
            posX = linked.posX;
            posY = linked.posY;
            if (inZoneOf(1)) {
                remove(true);
            }
            return;
        }
        if (inZoneOf(1)) {
            // Mode pair 30 switches GameCanvas to state 25 and removes itself. Other modes show
            // local string args[0] as a toast; modes 3 and below do this only once.
            if ((subPhase & 0xfe) == 30) {
                GameCanvas.setState(25);
                remove(true);
                return;
            }
            GameCanvas.showingToast = true;
            GameCanvas.toastTimer = 20;
            GameCanvas.toastText = WorldMap.localStrings[args[0]];
            setArg(10, true);
            if (subPhase <= 3) {
                remove(true);
                return;
            }
            setAction(subPhase, false);
            return;
        }
        // Leaving the zone hides the toast and returns to action 2.
        if (isArgSet(10)) {
            setAction(2, false);
            GameCanvas.toastTimer = 0;
            setArg(10, false);
        }
    }

    /**
     * Kind 16 travels in phase 1 until phaseTicks reaches args[2]. A 32-tick leg, as a cutscene
     * sets up, halts and waits. After 21 waiting ticks it heads back at 1/16 of the distance per
     * tick for 16 ticks. Arriving back removes it, clears the message, resumes the leader and
     * refocuses the camera on the leader.
     */
    final void updateCamera() {
        if (phase == 1) {
            if (phaseTicks == args[2]) {
                if (phaseTicks == 32) {
                    offsetY = 0;
                    velX = 0;
                    setPhase(0);
                    return;
                }
                remove(true);
                GameCanvas.message = null;
                GameCanvas.showingMessage = false;
                // A leader that was carrying resumes carry phase 8.
                if (leader.kind == 0 && leader.isArgSet(11)) {
                    leader.setPhase(8);
                } else {
                    leader.setPhase(0);
                }
                WorldMap.setFocus(leader);
                return;
            }
        } else if (phase == 0 && phaseTicks > 20) {
            velX = (leader.posX - posX) / 16;
            offsetY = (leader.posY - posY) / 16;
            args[2] = 16;
            setPhase(1);
        }
    }

    /**
     * Kind 14 shows action 2 while the leader is in its box facing across it, and positions a
     * leader that starts climbing.
     */
    final void updateGrip() {
        // The same temporary +24 row shift that enterLeaderPhase case 13 uses. It is undone below before
        // the leader is moved.
        cellY += 24;
        if (leader.inZone(this, -10, 10, -2, 18)) {
            if (flags[0] && (leader.dirBits == 12 || leader.dirBits == 3)) {
                setAction(2, false);
            } else if (!flags[0] && (leader.dirBits == 9 || leader.dirBits == 6)) {
                setAction(2, false);
            }
        } else {
            setAction(0, false);
        }
        cellY -= 24;
        // A leader starting to climb (action 40) switches to action 42 and is pinned 13 or 14
        // pixels to the side and 42 or 30 pixels below the grip, by facing. The camera offset then
        // shifts by the position difference in 4-pixel units: a difference of -3328 gives -3328 >>
        // 10 = -4 and an offset of 36.
        if (leader.linked == this && (leader.action & 0xfe) == 40) {
            leader.setAction(42, true);
            if ((leader.dirBits & 1) != 0) {
                leader.posX = posX + 3328;
            } else {
                leader.posX = posX - 3584;
            }
            if ((leader.dirBits & 8) != 0) {
                leader.posY = posY + 10752;
            } else {
                leader.posY = posY + 7680;
            }
            WorldMap.setCameraOffset(
                    (byte) (32 - (posX - leader.posX >> 10)),
                    (byte) (32 - (posY - leader.posY >> 10)));
        }
    }

    /**
     * Kind 3: phase 0 faces the hitter after damage, 3 stands, 4 chases with maxDist 1 and falls
     * back to standing, 7 faces the leader and plays action 6, and 8 takes the next path step from
     * args[2].
     */
    final void enterHeavyPhase() {
        marksCell = true;
        switch (phase) {
            case 0:
                dirBits = (byte) (15 - other.dirBits);
                setAction(4, true);
                return;

            case 3:
                setAction(0, true);
                return;

            case 4:
                if (!tryChase(1, 2, leader)) {
                    setPhase(3);
                    return;
                }
                break;

            case 7:
                faceTowards(leader);
                setAction(6, true);
                break;

            case 8:
                stepPath(2, 2);
                return;

            default:
                break;
        }
    }

    final void updateHeavy() {
        updateCell();
        switch (phase) {
            case 0:
                // Stops when the tile behind is blocked, testing with the facing reversed and then
                // restoring it.
                dirBits = (byte) (15 - dirBits);
                if (blockedAhead()) {
                    offsetY = 0;
                    velX = 0;
                }
                dirBits = (byte) (15 - dirBits);
                if (animDone) {
                    // After the hurt animation, an even hit count answers with phase 7 and an odd
                    // count resumes the chase.
                    if (subPhase % 2 == 0) {
                        setPhase(7);
                        return;
                    }
                    setPhase(4);
                    return;
                }
                break;

            case 3:
                // Stands for 16 ticks, then enters phase 7.
                if (phaseTicks > 15) {
                    setPhase(7);
                }
                break;

            case 4: {
                int pad = 0;
                // A leader inside the 6 by 9 box halts the chase. Reaching the target cell or a
                // blocked path re-aims it.
                if (inZone(leader, -6, 6, -9, 9)) {
                    setPhase(3);
                    return;
                }
                if (withinRange(1)) {
                    setPhase(4);
                    return;
                }
                if (blockedAhead()) {
                    setPhase(4);
                    return;
                }
                break;
            }

            case 7:
                if (animDone) {
                    // When action 6 ends, action 8 starts and a kind 23 unit is released. When
                    // action 8 ends, the chase resumes.
                    if ((action & 0xfe) == 6) {
                        setAction(8, true);
                        spawnChild(23, 0);
                        return;
                    }
                    setPhase(4);
                    return;
                }
                break;

            case 8:
                // Path following spots the leader within 24 in X and -12 to 30 in depth, and steps
                // to the next code at each target.
                if (inZone(leader, -24, 24, -12, 30)) {
                    setPhase(4);
                    return;
                }
                if (withinRange(0)) {
                    setPhase(8);
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Kind 23 hurts the leader on contact for 21 ticks, then is removed.
     */
    final void updateShockwave() {
        updateCell();
        tryHitLeader(false);
        if (ticks > 20) {
            remove(true);
        }
    }

    /**
     * Kind 4 phases map to actions: 0 to 2, 1 to 6, 3 to 4, 4 to 0, and 5 to 8. Phase 2 aims at
     * the leader with tryChase and action 0.
     */
    final void enterAmbusherPhase() {
        switch (phase) {
            case 0:
                setAction(2, true);
                return;

            case 1:
                setAction(6, true);
                return;

            case 2:
                tryChase(1, 0, leader);
                return;

            case 3:
                setAction(4, true);
                return;

            case 4:
                setAction(0, true);
                return;

            case 5:
                setAction(8, true);
                break;

            default:
                break;
        }
    }

    final void updateAmbusher() {
        updateCell();
        switch (phase) {
            case 0:
                // Waits until the leader enters the args[1] to args[4] zone. args[5] inserts the
                // 21-tick phase 1 before the chase.
                if (inZoneOf(1)) {
                    if (isArgSet(5)) {
                        setPhase(1);
                        return;
                    }
                    setPhase(2);
                    return;
                }
                break;

            case 1:
                if (phaseTicks > 20) {
                    setPhase(2);
                    return;
                }
                break;

            case 2:
                // Chasing: within 4 it attacks. Tile 30 ahead or reaching the target cell re-aims
                // the chase, and so does the leader moving farther away than the stored gap.
                if (inZone(leader, -4, 4, -4, 4)) {
                    setPhase(3);
                    return;
                }
                if (terrainHere() == 30) {
                    offsetY = 0;
                    velX = 0;
                    tryChase(1, 0, leader);
                    return;
                }
                if (withinRange(1)) {
                    tryChase(1, 0, leader);
                    return;
                }
                if (Math.abs(isoDx(leader)) + Math.abs(isoDy(leader)) > gap) {
                    tryChase(1, 0, leader);
                    return;
                }
                break;

            case 3:
                // The attack hurts the leader on contact. When its animation ends the unit rises
                // 10 pixels and enters phase 4.
                tryHitLeader(false);
                if (animDone) {
                    posY = depthY - 2560;
                    setPhase(4);
                }
                if (terrainHere() == 30) {
                    offsetY = 0;
                    velX = 0;
                    return;
                }
                break;

            case 4:
                // Phase 4 ends after 16 ticks or at tile 30.
                if (terrainHere() != 30 && phaseTicks <= 15) {
                    break;
                }
                setPhase(1);
                return;

            case 5:
                // Hurt: the facing is reversed to test the tile behind. Tile 30 there stops motion
                // and instead shifts the unit 2 pixels in X, posY and depth. Lasts 7 ticks.
                dirBits = (byte) (15 - dirBits);
                if (terrainHere() == 30) {
                    offsetY = 0;
                    velX = 0;
                    posX += 512;
                    posY += 512;
                    depthY += 512;
                }
                dirBits = (byte) (15 - dirBits);
                if (phaseTicks > 6) {
                    setPhase(1);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Kind 19 watches up to three entries in args[0] to args[2] and drives up to three targets in
     * args[3] to args[5].
     */
    final void updateTrigger() {
        int allReady = 1;
        byte code;
        // Up to three entries, ending at the first -1. All must be removed, or be
        // present with hasStruck set.
        for (int i = 0; i <= 2 && (code = args[i]) != -1; i++) {
            if (!WorldMap.isEntryRemoved(code)) {
                Unit unit;
                if ((unit = WorldMap.getEntity(code)) == null) {
                    allReady = 0;
                    break;
                }
                if (!unit.hasStruck) {
                    allReady = 0;
                    break;
                }
            }
        }

        // Becoming ready starts each target, acquiring it if absent. A gate in phase -1 goes to
        // the phase in its args[0], any other gate to phase 5, and a kind 9 unit in action 8
        // restarts action 2.
        if (phase == 0) {
            if (allReady != 0) {
                for (int i = 3; i <= 5 && args[i] != -1; i++) {
                    Unit unit;
                    if ((unit = WorldMap.getEntity(args[i])) == null) {
                        unit = WorldMap.acquireEntity(args[i], true);
                    }
                    if (unit.kind == 8) {
                        if (unit.phase == -1) {
                            unit.setPhase(unit.args[0]);
                        } else {
                            unit.setPhase(5);
                        }
                    } else if (unit.kind == 9 && unit.action == 8) {
                        unit.setAction(2, true);
                    }
                }
                // A one-shot trigger (args[7]) is removed. Others enter phase 1 to watch for the
                // condition lapsing.
                if (isArgSet(7)) {
                    remove(true);
                    return;
                }
                setPhase(1);
                return;
            }
        } else if (phase == 1 && allReady == 0) {
            for (int i = 3; i <= 5 && args[i] != -1; i++) {
                Unit unit;
                if ((unit = WorldMap.getEntity(args[i])) != null && unit.kind == 8) {
                    unit.setPhase(3);
                }
            }
            setPhase(0);
        }
    }

    /**
     * Kind 12: an accepted hit sets args[11] and restarts phaseTicks, and the shot is removed 5
     * ticks after its last hit. It is also removed once WorldMap.isInView with margin 30 fails.
     */
    final void updateShot() {
        updateCell();
        switch (phase) {
            case 0: {
                Unit unit;
                if ((unit = findNeighbor(1)) != null) {
                    args[11] = 1;
                    phaseTicks = 0;
                }
                if (isArgSet(11) && phaseTicks > 4) {
                    remove(true);
                }
                if (!WorldMap.isInView(posX, posY, 30)) {
                    remove(true);
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Kind 21 by action pair: 2 waits for something to stand on it. 0 is pressed; when args[0]
     * gives a timer, it rechecks after that many ticks and returns to 2 if the cell is empty. 4
     * moves to 6 after args[0] ticks, clearing hasStruck.
     */
    final void updateSwitch() {
        switch (action & 0xfe) {
            case 0:
                if (args[0] > 0 && ticks >= args[0]) {
                    hasStruck = false;
                    tryFinish();
                    if (!hasStruck) {
                        setAction(2, false);
                        return;
                    }
                }
                break;

            case 2:
                tryFinish();
                if (hasStruck) {
                    GameCanvas.playSound(8);
                    return;
                }
                break;

            case 4:
                if (args[0] > 0 && ticks >= args[0]) {
                    hasStruck = false;
                    setAction(6, false);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Pulls loose neighbours onto the switch, then presses it when the leader, a block or a pot
     * stands on its cell at ground level. ticks is reset here because setAction does not restart
     * an unchanged action with an unchanged facing.
     */
    final void tryFinish() {
        snapToLane();
        Unit unit;
        if ((unit = unitAt(WorldMap.getTileFlags(cellX, cellY))) != null
                && (unit.kind == 0 || unit.kind == 5 || unit.kind == 24)
                && unit.heightAboveGround() == 0) {
            setAction(0, false);
            hasStruck = true;
            ticks = 0;
        }
    }

    /**
     * Kind 20: once the leader enters the args[11] to args[14] zone, it clears the room and loads
     * the next set of entries.
     */
    final void updateRoomSwitch() {
        switch (phase) {
            case 0:
                if (inZoneOf(11)) {
                    setPhase(1);
                    return;
                }
                break;

            case 1: {
                Unit unit = null;
                if (args[0] != -1) {
                    unit = WorldMap.getEntity(args[0]);
                }
                // Removes every active unit except the entry in args[0], itself, the leader and
                // the three kept tags. i is stepped back after each removal, so the same slot is
                // examined again.
                for (int i = 0; i < WorldMap.activeCount; i++) {
                    Unit pooled = WorldMap.entityPool[i];
                    if ((unit == null || pooled.tag != unit.tag)
                            && pooled.tag != tag && pooled.tag != leader.tag
                            && pooled.tag != keepTagA && pooled.tag != keepTagB
                            && pooled.tag != keepTagC) {
                        pooled.remove(true);
                        i--;
                    }
                }
                // Acquires entries args[1] to args[7]. A kind 19 unit among them also brings in
                // the up to three entries it watches.
                for (int i = 1; i <= 7 && args[i] != -1; i++) {
                    Unit trigger;
                    if ((trigger = WorldMap.acquireEntity(args[i], true)).kind == 19) {
                        for (int j = 0; j <= 2 && trigger.args[j] != -1; j++) {
                            WorldMap.acquireEntity(trigger.args[j], true);
                        }
                    }
                }
                // args[8] to args[10] are acquired and become the kept tags for the next switch.
                for (int i = 8; i <= 10 && args[i] != -1; i++) {
                    WorldMap.acquireEntity(args[i], true);
                }
                // The gate named in args[0] goes to phase 3.
                if (unit != null && unit.kind == 8) {
                    unit.setPhase(3);
                }
                keepTagA = args[8];
                keepTagB = args[9];
                keepTagC = args[10];
                remove(true);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Kind 34: waits for the leader in the args[2] to args[5] zone, then shows local string
     * args[0].
     */
    final void updateCutScene() {
        switch (phase) {
            case 0:
                if (inZoneOf(2)) {
                    setPhase(1);
                    return;
                }
                break;

            case 1:
                if (args[1] != -1) {
                    // With an entry in args[1], a kind 16 unit moves from the leader toward that
                    // entry's stored position over 32 ticks and becomes the camera focus. The
                    // entry's X and Y sit 6 bytes into its record, where readState reads them.
                    int i = WorldMap.entryOffsets[args[1]] + 6;
                    int x = WorldMap.readUnsignedShort(WorldMap.entryData, i) << 8;
                    int y = WorldMap.readUnsignedShort(WorldMap.entryData, i + 2) << 8;
                    Unit unit;
                    (unit = leader.spawnChild(16, 0)).velX = (x - leader.posX) / 32;
                    unit.offsetY = (y - leader.posY) / 32;
                    unit.args[2] = 32;
                    unit.subPhase = args[1];
                    unit.setPhase(1);
                    WorldMap.setFocus(unit);
                    GameCanvas.showingMessage = true;
                    GameCanvas.message = WorldMap.localStrings[args[0]];
                    GameCanvas.playSound(5);
                    remove(true);
                    return;
                }
                // Without an entry, the text opens as a dialog in GameCanvas state 2.
                GameCanvas.message = WorldMap.localStrings[args[0]];
                GameCanvas.showingDialog = true;
                GameCanvas.setState(2);
                remove(true);
                break;

            default:
                break;
        }
    }

    /**
     * Kind 28 phase logic. enterBossPhase adds 2 * subPhase to each action base.
     */
    final void updateBoss() {
        switch (phase) {
            case 0:
                // Only the instance with args[0] 0 leaves phase 0 on its own, into phase 7.
                if (args[0] == 0) {
                    setPhase(7);
                    return;
                }
                break;

            case 1: {
                tryHitLeader(false);
                // Sweeps between cell X bounds, 8 to 40 when mirrored and 32 to 64 otherwise,
                // reversing both velX and offsetY at an edge.
                if (cellX < (flags[0] ? 8 : 32) && velX < 0
                        || cellX > (flags[0] ? 40 : 64) && velX > 0) {
                    velX = 0 - velX;
                    offsetY = 0 - offsetY;
                }
                // Variant 1 lunges (phase 2) once the leader is within 2 on the axis matching its
                // mirror flag. The other variants release three kind 29 units every 30 ticks.
                if (subPhase == 1) {
                    if (flags[0] && Math.abs(isoDx(leader)) < 2
                            || !flags[0] && Math.abs(isoDy(leader)) < 2) {
                        setPhase(2);
                        return;
                    }
                    break;
                }
                if (phaseTicks % 30 == 0) {
                    spawnPair(29, 4);
                    // The side units are 11 pixels left and right of the centre one and shifted 8
                    // pixels in depth, in opposite directions.
                    Unit shotRight = spawnPair(29, 4);
                    shotRight.posX += 2816;
                    shotRight.depthY = shotRight.posY += flags[0] ? -2048 : 2048;
                    Unit shotLeft = spawnPair(29, 4);
                    shotLeft.posX -= 2816;
                    shotLeft.depthY = shotLeft.posY += flags[0] ? 2048 : -2048;
                    return;
                }
                break;
            }

            case 2: {
                tryHitLeader(false);
                if ((action & 0xfe) == 36) {
                    if (ticks > 10) {
                        setAction(38, true);
                        // anim is the shared WorldMap.sprites[kind] object, so widening hitbox[2]
                        // widens it for every unit of this kind. It must be put back to
                        // savedOffset, as the action-38 branch and takeBossHit do.
                        anim.hitbox[2] += 5;
                        return;
                    }
                    break;
                }
                if ((action & 0xfe) == 38) {
                    // During action 38, hitbox[2] grows by 5 on each of the first two ticks and by
                    // 9 on the third. The lunge ends when its animation does or the leader has no
                    // energy left, and savedOffset is restored.
                    if (ticks < 3) {
                        anim.hitbox[2] += 5;
                    } else if (ticks == 3) {
                        anim.hitbox[2] += 9;
                    }
                    if (leader.energy > 0 && !animDone) {
                        break;
                    }
                    anim.hitbox[2] = savedOffset;
                    setPhase(1);
                    return;
                }
                break;
            }

            case 3:
                // When the hurt animation ends, the summon indexed by the remaining energy (if 2
                // or below) is removed, and the others move to phase 8.
                if (animDone) {
                    if (energy <= 2 && summons[energy] != null) {
                        summons[energy].remove(true);
                        summons[energy] = null;
                    }
                    for (int i = 0; i < 3; i++) {
                        if (summons[i] != null) {
                            summons[i].setPhase(8);
                        }
                    }
                }
                break;

            case 4: {
                tryHitLeader(false);
                // Phase 4, where leader hits count, lasts 41 ticks. The args[0] 0 instance in
                // variant 2 then starts phase 6.
                if (phaseTicks > 40) {
                    if (args[0] == 0 && subPhase == 2) {
                        setPhase(6);
                        return;
                    }
                    setPhase(1);
                    return;
                }
                break;
            }

            case 6: {
                tryHitLeader(false);
                // Phase 6 waits until no kind 13 unit and no kind 17 blast without args[10] is
                // active, so a new volley starts only after the last has landed. Each volley tries
                // three random cells within 16 of the leader. It drops a kind 13 unit 104 to 124
                // pixels above each large-type cell, with a kind 32 companion on the ground.
                for (int i = 0; i < WorldMap.activeCount; i++) {
                    Unit unit;
                    if ((unit = WorldMap.entityPool[i]).kind == 13
                            || unit.kind == 17 && !unit.isArgSet(10)) {
                        return;
                    }
                }
                for (int i = 0; i < 3; i++) {
                    int spot;
                    int spotY = (spot = pickSpawnPos(-16, 16, -16, 16)) & 0xFFFF;
                    int spotX;
                    if (WorldMap.isLargeType(WorldMap.getTileFlags(spotX = spot >> 16, spotY))) {
                        Unit rock;
                        (rock = spawnChild(13, 10)).placeAt(spotX, spotY);
                        rock.posY = rock.depthY - (104 + randRange(0, 20) << 8);
                        rock.spawnSub(0);
                        rock.subUnit.posY = rock.subUnit.depthY;
                    }
                }
                break;
            }

            case 7:
                if (animDone) {
                    setPhase(1);
                    return;
                }
                break;

            case 8:
                // Leaving: the variant cycles 0, 1, 2, and the boss moves to a fixed re-entry
                // point chosen by args[0] and its mirror flag.
                if (animDone) {
                    subPhase++;
                    if (subPhase > 2) {
                        subPhase = 0;
                    }
                    dirBits = flags[0] ? (byte) 3 : (byte) 6;
                    setPhase(9);
                    if (args[0] == 0) {
                        posX = flags[0] ? -2304 : 41984;
                        posY = depthY = flags[0] ? 4096 : 4096;
                        return;
                    }
                    if (args[0] == 1) {
                        posX = flags[0] ? -5376 : 38912;
                        posY = flags[0] ? 5632 : 2560;
                        return;
                    }
                    posX = flags[0] ? 768 : 45056;
                    posY = flags[0] ? 2560 : 5632;
                    return;
                }
                break;

            case 9:
                // Re-entry lasts 7 ticks.
                if (phaseTicks > 6) {
                    if (args[0] == 0 && subPhase == 2) {
                        setPhase(6);
                        return;
                    }
                    setPhase(0);
                    return;
                }
                break;

            case 10:
                // Phase 10 lasts 13 ticks, then the boss is removed and GameCanvas switches to
                // state 14.
                if (phaseTicks > 12) {
                    remove(true);
                    GameCanvas.setState(14);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Places a new unit 37 pixels to the side of the boss, with the sign from flags[0]. Its ground
     * line is 36 pixels deeper and it is drawn 18 pixels deeper than the boss's ground. It is
     * linked back to the boss before its action starts.
     */
    final Unit spawnPair(int childKind, int action) {
        int off = flags[0] ? 37 : -37;
        Unit unit;
        (unit = WorldMap.acquireEntity(childKind, false)).posX = posX + (off << 8);
        unit.depthY = depthY + 9216;
        unit.posY = depthY + 4608;
        unit.dirBits = dirBits;
        unit.setAction(action, true);
        unit.linked = this;
        return unit;
    }

    /**
     * Decides whether a hit on the boss counts. Only a leader hit in phase 4 counts: it moves the
     * boss to phase 3, or to phase 10 with a kind 17 blast when energy is 1 or less. Outside phase
     * 1 and the lunge, a kind 25 hit in phase 6 starts phase 4. During phase 1 or the lunge,
     * variant 1 needs a kind 12 hit (restoring the hitbox) and other variants need a kind 17 hit
     * to start it.
     */
    final boolean takeBossHit() {
        if (phase != 1 && (action & 0xfe) != 38) {
            if (phase == 6) {
                if (other.kind == 25) {
                    setPhase(4);
                }
            } else if (phase == 4 && other.kind == 0) {
                if (energy <= 1) {
                    setPhase(10);
                    spawnChild(17, 4);
                } else {
                    setPhase(3);
                }
                return true;
            }
        } else if (subPhase == 1) {
            if (other.kind == 12) {
                anim.hitbox[2] = savedOffset;
                setPhase(4);
            }
        } else if (other.kind == 17) {
            setPhase(4);
        }
        return false;
    }

    /**
     * Each phase picks an action base plus 2 * subPhase, so variant 1 in phase 1 uses action 32.
     * Phases 2 and 6 use the fixed actions 36 and 46.
     */
    final void enterBossPhase() {
        switch (phase) {
            case 0:
                setAction(12 + (subPhase << 1), true);
                return;

            case 1:
                setAction(30 + (subPhase << 1), true);
                return;

            case 2:
                setAction(36, true);
                return;

            case 3:
                setAction(24 + (subPhase << 1), true);
                GameCanvas.playSound(2);
                return;

            case 4:
                setAction(40 + (subPhase << 1), true);
                return;

            case 6:
                setAction(46, true);
                return;

            case 7:
                setAction(18 + (subPhase << 1), true);
                return;

            case 8:
                setAction(0 + (subPhase << 1), true);
                return;

            case 9:
                setAction(6 + (subPhase << 1), true);
                break;

            default:
                break;
        }
    }
}

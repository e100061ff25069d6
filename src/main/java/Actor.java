/*
 * Runs every in-game object of a mission from a shared table of scene records. init copies an
 * object's record out of GameCanvas.sceneData, updateLogic moves it one update by its type number,
 * draw shows it and steps its animation, and storeState writes its position back. Static fields
 * hold what all objects share: hero, vehicle, camera, score, combo and weapon ammo. Slots of
 * GameCanvas.actors below objectCount belong to scene records, and spawn fills the slots above
 * them for bullets, grenades and explosions. Positions are fixed point with eight fraction bits,
 * so 256 units make one pixel.
 */
import java.util.Random;

public class Actor {
    public static Hero hero;
    /**
     * Set while the hero drives it; player() and the camera then follow it instead of the hero.
     */
    public static Actor vehicle;
    public static Actor sceneRoot;
    public static Actor temp;
    /**
     * Last enemy found by findInRect, tried first on the next search.
     */
    public static Actor cachedObject;
    public static int score;
    public static int levelBonus;
    public static int levelStartScore;
    /**
     * Counts kills this level; completeMission pays 20 points for each.
     */
    public static int bonusCount;
    public static int combo;
    public static int shownCombo;
    public static byte weapon;
    /**
     * -1 means the weapon is not owned; the weapon switch in Hero skips any weapon whose ammo is
     * not above zero.
     */
    public static int weaponAmmo1 = -1;
    public static int weaponAmmo2 = -1;
    public static int maxWeaponAmmo1 = 90;
    public static int maxWeaponAmmo2 = 8;
    /**
     * Besides capping magazine pickups, this counts the vehicle's shells: Hero spends one per
     * vehicle shot and boarding sets it to 5.
     */
    public static int maxMagazines = 5;
    public static int maxGrenades = 5;
    public static int trackedIndex = -1;
    /**
     * Frame count when the hero was set up; completeMission measures level time from it.
     */
    public static int pauseTime;
    public static int cameraX;
    public static int cameraY;
    public static int cameraRight;
    public static int cameraBottom;
    public static int skipLock;
    public static boolean heroHit;
    public static boolean missionComplete;
    private static int comboFrame;
    private static final Random generator = new Random();
    // sprite of each scene type: root, hero, enemies 2..4, pickup, -, -, -, grenade, soldier, bullet, explosion, marker, trigger
    private static final byte[] typeSprites = {-1, 1, 0, 2, 3, 5, -1, -1, -1, 7, 9, 6, 8, 12, -1};

    public int sprite = -1;
    public int type;
    public int sceneIndex = -1;
    public int posX;
    public int posY;
    /**
     * Lift above the ground point in fixed units: posY + baseOffset is where the object stands,
     * posY is where it is drawn.
     */
    public int baseOffset;
    /**
     * Hit box as offsets from posX, posY in fixed units; init reads each edge as a signed byte in
     * two-pixel steps.
     */
    public int boxLeft;
    public int boxTop;
    public int boxRight;
    public int boxBottom;
    public byte[] params;
    public int health;
    public int maxHealth;
    public int state;
    public int timer;
    public boolean active;
    public boolean persistent;
    public boolean visible;
    public boolean hidden;
    public boolean drawLast;
    public boolean alwaysTick;
    public boolean facingLeft;
    public boolean skipRequested;
    public Actor linkedActor;
    public int animation = -1;
    public boolean animationDone = true;
    public int frame;
    /**
     * Index of the current (frame, duration) pair; frameTime counts ticks spent on it and loops
     * counts remaining plays, 0 meaning forever.
     */
    private int step;
    private int frameTime;
    private int loops;
    int velocityX;
    int velocityY;
    int velocityZ;
    int targetX;
    int targetY;
    private int scriptPos;

    public Actor() {
    }

    public Actor(int sprite, int type) {
        this.sprite = sprite;
        this.type = type;
    }

    public static final int random(int low, int high) {
        // Gives low up to high - 1, or low when the range is empty, so random(3, 3) is 3.
        return high > low ? low + generator.nextInt(high - low) : low;
    }

    public static final int clamp(int value, int low, int high) {
        return value < low ? low : value > high ? high : value;
    }

    // The hero, or the vehicle while the hero drives it.
    static final Actor player() {
        return vehicle != null ? vehicle : hero;
    }

    public static final void updateView(boolean snap) {
        Actor target = player();
        // The view is 240 by 250 pixels (61440 and 64000 units) centred on the target and kept
        // inside the map: a target at pixel x 100 gives 100 - 120 = -20, clamped to 0.
        int x = clamp(target.posX - 30720, 0, GameCanvas.mapMaxX - 61440);
        int y = clamp(target.posY - 32000, 0, GameCanvas.mapMaxY - 64000);
        if (snap) {
            cameraX = x;
            cameraY = y;
            GameCanvas.refreshTiles = true;
        } else {
            // Without snap the camera closes a quarter of the gap per call, so a gap of 4000
            // becomes 3000.
            cameraX += (x - cameraX) / 4;
            cameraY += (y - cameraY) / 4;
        }
        cameraRight = cameraX + 61440;
        cameraBottom = cameraY + 64000;
    }

    public void init(int index) {
        byte[] data = GameCanvas.sceneData;
        // Record layout: byte 0 is the record length, 1 the type, 3 flags, 5 and 7 pixel x and y
        // as shorts, 9 to 12 the box edges, then params from byte 13; a length of 15 gives 3
        // params.
        int offset = GameCanvas.objectOffsets[index];
        type = data[offset + 1];
        sprite = typeSprites[type];
        posX = GameCanvas.readShort(data, offset + 5) << 8;
        posY = GameCanvas.readShort(data, offset + 7) << 8;
        boxLeft = data[offset + 9] << 9;
        boxTop = data[offset + 10] << 9;
        boxRight = data[offset + 11] << 9;
        boxBottom = data[offset + 12] << 9;
        params = new byte[data[offset] - 12];
        System.arraycopy(data, offset + 13, params, 0, params.length);
        active = true;
        persistent = (data[offset + 3] & 4) != 0;
        hidden = sprite < 0;
        targetX = posX;
        targetY = posY;
        if (type == 0) {
            // params[2] names the tracked scene index, with 0xFF meaning none.
            trackedIndex = params[2] == -1 ? -1 : params[2] & 0xFF;
            persistent = true;
        } else if (type == 5 || type == 13) {
            // Pickups and triggers take their first param as the frame they show.
            frame = params[0];
        } else if (type == 10) {
            alwaysTick = true;
            setAnimation(0, 0);
        }
    }

    public final void setAnimation(int anim, int count) {
        animation = anim;
        loops = count;
        step = 0;
        frameTime = 0;
        // Without a loaded sprite the animation counts as done at once, which keeps advanceFrame
        // from reading a missing table.
        animationDone = sprite < 0 || GameCanvas.sprites[sprite] == null;
        if (!animationDone) {
            frame = GameCanvas.sprites[sprite].animations[anim][0];
        }
    }

    public final void advanceFrame() {
        if (animationDone || GameCanvas.sprites[sprite] == null) {
            return;
        }
        byte[] steps = GameCanvas.sprites[sprite].animations[animation];
        // An animation is pairs of frame number and duration in ticks; with {3, 2, 4, 2}, frame 3
        // shows for two ticks, then frame 4.
        if (++frameTime >= steps[step * 2 + 1]) {
            frameTime = 0;
            if (++step * 2 >= steps.length) {
                // After the last pair a counted animation loses one play; on its last play it
                // steps back to hold the final frame, while a count of 0 never ends because loops
                // > 0 fails.
                if (loops > 0 && --loops == 0) {
                    animationDone = true;
                    --step;
                    // an explosion is gone once it has blasted
                    active = type != 12;
                } else {
                    step = 0;
                }
            }
            frame = steps[step * 2];
        }
    }

    public void draw(int camX, int camY) {
        int x = posX - camX >> 8;
        // Screen y sits 32 pixels below view y; visible is a rough on-screen test with a margin
        // round the view.
        int y = (posY - camY >> 8) + 32;
        visible = x > -16 && x < 256 && y > 16 && y < 298;
        if (sprite >= 0 && GameCanvas.sprites[sprite] != null) {
            GameCanvas.sprites[sprite].draw(frame, x, y, facingLeft, false);
        }
        advanceFrame();
    }

    public final void storeState() {
        // Spawned objects sit at or above objectCount and have no record to write.
        if (sceneIndex < 0 || sceneIndex >= GameCanvas.objectCount) {
            return;
        }
        int offset = GameCanvas.objectOffsets[sceneIndex];
        // Positions go back as whole pixels, so fractions are dropped.
        GameCanvas.writeShort(GameCanvas.sceneData, offset + 5, posX >> 8);
        GameCanvas.writeShort(GameCanvas.sceneData, offset + 7, posY >> 8);
        if (!active) {
            GameCanvas.sceneData[offset + 3] &= ~8;
        }
    }

    public void release() {
        // Frees the slot only while it still holds this object, leaving a newer occupant alone.
        if (GameCanvas.actors != null && sceneIndex >= 0 && GameCanvas.actors[sceneIndex] == this) {
            GameCanvas.actors[sceneIndex] = null;
        }
    }

    final boolean within(Actor other, int x1, int y1, int x2, int y2) {
        int dx = other.posX - posX;
        int dy = other.posY - posY;
        return dx >= x1 && dx <= x2 && dy >= y1 && dy <= y2;
    }

    final boolean touches(Actor other) {
        return within(other, boxLeft, boxTop, boxRight, boxBottom);
    }

    public final Actor findInRect(int x1, int y1, int x2, int y2) {
        Actor[] list = GameCanvas.actors;
        if (cachedObject != null && cachedObject.health > 0 && list[cachedObject.sceneIndex] == cachedObject && within(cachedObject, x1, y1, x2, y2)) {
            return cachedObject;
        }
        // Only scene slots are scanned and only live Enemy objects count, so the lowest matching
        // slot wins.
        for (int i = 0; i < GameCanvas.objectCount; ++i) {
            if (list[i] instanceof Enemy && list[i].health > 0 && within(list[i], x1, y1, x2, y2)) {
                return cachedObject = list[i];
            }
        }
        return null;
    }

    final void walk(int dx, int dy) {
        // Each axis is tried on its own, so a blocked x still allows movement along y; y is tested
        // at the possibly updated x.
        if (GameCanvas.isWalkable(posX + dx >> 8, posY >> 8, false)) {
            posX += dx;
        }
        if (GameCanvas.isWalkable(posX >> 8, posY + dy >> 8, false)) {
            posY += dy;
        }
    }

    public void damage(int amount) {
        health -= amount;
    }

    static final Actor spawn(int sprite, int type, int x, int y) {
        Actor[] list = GameCanvas.actors;
        // Free slots are searched from objectCount upward; null comes back when all are taken, and
        // shoot and throwGrenade then do nothing.
        for (int i = GameCanvas.objectCount; i < list.length; ++i) {
            if (list[i] == null) {
                Actor actor = new Actor(sprite, type);
                actor.posX = x;
                actor.posY = y;
                actor.sceneIndex = i;
                actor.active = true;
                list[i] = actor;
                return actor;
            }
        }
        return null;
    }

    // kind 0 is a bullet, 1 a shell that explodes where it ends
    static final void shoot(Actor from, int kind, int vx, int vy) {
        // The bullet starts 12 pixels (3072) above the shooter's feet, and baseOffset keeps its
        // ground point for hit and wall tests.
        Actor bullet = spawn(6, 11, from.posX, from.posY - 3072);
        if (bullet != null) {
            bullet.frame = kind;
            bullet.state = kind;
            bullet.baseOffset = 3072;
            bullet.velocityX = vx;
            bullet.velocityY = vy;
            bullet.linkedActor = from;
            bullet.timer = 40;
        }
    }

    // throws a grenade that lands dx, dy pixels away
    static final void throwGrenade(Actor from, int dx, int dy) {
        // Starting 8 pixels up with lift 1024 that drops by 64 per update, height 2048 + 1024n -
        // 32n(n-1) first reaches 0 at n = 35, so the grenade travels 35 * 8 = 280 units per pixel
        // of dx, a little over dx pixels.
        Actor grenade = spawn(7, 9, from.posX, from.posY - 2048);
        if (grenade != null) {
            grenade.baseOffset = 2048;
            grenade.velocityX = dx * 8;
            grenade.velocityY = dy * 8;
            grenade.velocityZ = 1024;
        }
    }

    static final void addKill(int points) {
        // A kill within 60 frames of the last raises the multiplier by one up to 16, else it
        // restarts at 1: two 100-point kills 30 frames apart give 100 + 200.
        combo = GameCanvas.frameCount - comboFrame < 60 && combo > 0 ? (combo < 16 ? combo + 1 : 16) : 1;
        comboFrame = GameCanvas.frameCount;
        score += points * combo;
        ++bonusCount;
    }

    static final void updateCombo() {
        if (combo > 0 && GameCanvas.frameCount - comboFrame >= 60) {
            combo = 0;
            shownCombo = 0;
        }
    }

    public void updateLogic() {
        switch (type) {
            case 0:
                // Bit 0 of params[0] sets lightning; a non-zero params[1] names a text shown on
                // the first update only.
                GameCanvas.lightning = (params[0] & 1) != 0;
                if (state == 0) {
                    state = 1;
                    if (params[1] != 0) {
                        GameCanvas.message(0, GameCanvas.texts[params[1] & 0xFF], 5);
                    }
                }
                if (trackedIndex >= 0) {
                    // The tracked actor is fetched through createActor on every update and kept
                    // persistent.
                    GameCanvas.createActor(trackedIndex).persistent = true;
                }
                break;
            case 5:
                if (vehicle == null && touches(hero)) {
                    collect(params[0]);
                    active = false;
                }
                break;
            case 9: {
                // ground is the floor point under the grenade; x, ground and height move by the
                // three velocities.
                int ground = posY + baseOffset;
                posX += velocityX;
                ground += velocityY;
                baseOffset += velocityZ;
                velocityZ -= 64;
                if (baseOffset <= 0) {
                    active = false;
                    spawn(8, 12, posX, ground);
                } else {
                    posY = ground - baseOffset;
                }
                break;
            }
            case 11: {
                posX += velocityX;
                posY += velocityY;
                Actor target = null;
                // Hero bullets hit live enemies, others hit the player; the box spans 8 pixels
                // each side and 24 below the bullet, covering its 12-pixel lift.
                if (linkedActor instanceof Hero) {
                    target = findInRect(-2048, 0, 2048, 6144);
                } else if (within(player(), -2048, 0, 2048, 6144)) {
                    target = player();
                }
                if (target != null && state == 0) {
                    target.damage(1);
                }
                // A bullet ends on a hit, when timer is 0, or over ground isWalkable rejects; a
                // shell (state 1) deals no direct damage and explodes at its ground point instead.
                if (target != null || timer == 0 || !GameCanvas.isWalkable(posX >> 8, posY + baseOffset >> 8, true)) {
                    active = false;
                    if (state == 1) {
                        spawn(8, 12, posX, posY + baseOffset);
                    }
                }
                break;
            }
            case 12:
                // blasts once: everything near is hit, then the view shakes while it burns
                for (int i = 0; i < GameCanvas.objectCount; ++i) {
                    // The blast square reaches 24 pixels (6144) each way; enemies take 5, the
                    // player 10.
                    if (GameCanvas.actors[i] instanceof Enemy && within(GameCanvas.actors[i], -6144, -6144, 6144, 6144)) {
                        GameCanvas.actors[i].damage(5);
                    }
                }
                if (within(player(), -6144, -6144, 6144, 6144)) {
                    player().damage(10);
                }
                state = 1;
                setAnimation(0, 1);
                break;
            case 13:
                if (touches(player())) {
                    // params[0] of 0 makes a checkpoint that saves and backs up the scene; any
                    // other value ends the mission.
                    if (params[0] == 0) {
                        active = false;
                        GameCanvas.saveCheckpoint(true);
                        GameCanvas.backupScene(true);
                    } else {
                        completeMission();
                    }
                }
                break;
            case 14:
                if (touches(player())) {
                    active = false;
                    // Record byte 2 of 1 starts a cutscene: this object runs its script and play
                    // stops until the script ends; otherwise text params[0] is shown with
                    // params[1].
                    if (GameCanvas.sceneData[GameCanvas.objectOffsets[sceneIndex] + 2] == 1) {
                        GameCanvas.scriptActor = this;
                        GameCanvas.gameActive = false;
                        GameCanvas.paused = true;
                        animation = params[2];
                    } else {
                        GameCanvas.message(0, GameCanvas.texts[params[0] & 0xFF], params[1]);
                    }
                }
                break;
            default:
                break;
        }
    }

    private static final void collect(int kind) {
        if (kind == 0) {
            // Kind 0 heals 20 up to maxHealth (30 of 40 becomes 40), 1 adds a magazine, 2 adds
            // three grenades, 3 fills and selects weapon 1, any other fills and selects weapon 2.
            hero.health = hero.health + 20 < hero.maxHealth ? hero.health + 20 : hero.maxHealth;
        } else if (kind == 1) {
            hero.magazines = hero.magazines < maxMagazines ? hero.magazines + 1 : maxMagazines;
        } else if (kind == 2) {
            hero.grenades = hero.grenades + 3 < maxGrenades ? hero.grenades + 3 : maxGrenades;
        } else if (kind == 3) {
            weaponAmmo1 = maxWeaponAmmo1;
            weapon = 1;
        } else {
            weaponAmmo2 = maxWeaponAmmo2;
            weapon = 2;
        }
    }

    // A scripted soldier walks to its target; the actor running a script runs one command a frame.
    public final void tick() {
        if (this != GameCanvas.scriptActor) {
            // Other actors step toward their target by up to 384 units (1.5 pixels) per axis per
            // call, on animation 1 while moving and 0 when still.
            int dx = clamp(targetX - posX, -384, 384);
            int dy = clamp(targetY - posY, -384, 384);
            posX += dx;
            posY += dy;
            if (dx != 0) {
                facingLeft = dx < 0;
            }
            if ((dx != 0 || dy != 0) != (animation == 1)) {
                setAnimation(dx != 0 || dy != 0 ? 1 : 0, 0);
            }
            return;
        }
        if (skipLock > 0) {
            --skipLock;
        }
        // params[3] picks the script; commands are an opcode byte followed by operands.
        byte[] script = GameCanvas.scripts[params[3]];
        do {
            // With skipRequested the loop runs commands until opcode 0, finishing the script in
            // one call; otherwise one command runs per call.
            switch (script[scriptPos]) {
                case 0:
                    GameCanvas.scriptActor = null;
                    GameCanvas.gameActive = true;
                    GameCanvas.paused = false;
                    return;
                case 1:
                    // Opcode 1 waits its unsigned operand in calls, or moves on at once when
                    // skipping.
                    if (skipRequested || ++timer >= (script[scriptPos + 1] & 0xFF)) {
                        timer = 0;
                        scriptPos += 2;
                    }
                    break;
                case 2: {
                    // Opcode 2 places a scene object at a pixel position: type 10 walks there
                    // through tick unless skipping, others jump.
                    Actor actor = GameCanvas.createActor(script[scriptPos + 1] & 0xFF);
                    actor.targetX = GameCanvas.readShort(script, scriptPos + 2) << 8;
                    actor.targetY = GameCanvas.readShort(script, scriptPos + 4) << 8;
                    if (actor.type != 10 || skipRequested) {
                        actor.posX = actor.targetX;
                        actor.posY = actor.targetY;
                    }
                    scriptPos += 6;
                    break;
                }
                case 3:
                    skipLock = script[scriptPos + 1] & 0xFF;
                    scriptPos += 2;
                    break;
                default:
                    // Other opcodes set four arrow coordinates, each doubled, or clear the arrow
                    // when the first operand is -1.
                    GameCanvas.arrowPoints = script[scriptPos + 1] == -1 ? null : new int[]{(script[scriptPos + 1] & 0xFF) << 1,
                            (script[scriptPos + 2] & 0xFF) << 1, (script[scriptPos + 3] & 0xFF) << 1, (script[scriptPos + 4] & 0xFF) << 1};
                    scriptPos += 5;
                    break;
            }
        } while (skipRequested);
    }

    public static final void completeMission() {
        if (missionComplete || GameCanvas.level == 9) {
            return;
        }
        missionComplete = true;
        // Frames since the hero was set up, divided by 12, count as seconds.
        int seconds = (GameCanvas.frameCount - pauseTime) / 12;
        // Health 30, 100 seconds and 4 kills give 300 + 1000 + 80 = 1380.
        levelBonus = player().health * 10 + (seconds < 300 ? (300 - seconds) * 5 : 0) + bonusCount * 20;
        GameCanvas.state = 13;
    }

    public static final void activateCheat() {
        completeMission();
    }

    public static final int grade() {
        int points = score - levelStartScore;
        // Grade 0 is best: 2500 points earned this level give 1, under 500 give 4.
        return points >= 3000 ? 0 : points >= 2000 ? 1 : points >= 1200 ? 2 : points >= 500 ? 3 : 4;
    }

    public static final void drawTrackedPointer() {
        // Needs trackedIndex to name a present actor; clamping keeps the pointer at the screen
        // edge nearest an off-screen target.
        Actor target = GameCanvas.actors[trackedIndex];
        GameCanvas.sprites[24].draw(0, clamp(target.posX - cameraX >> 8, 8, 232), clamp((target.posY - cameraY >> 8) + 32, 40, 274), false, false);
    }
}

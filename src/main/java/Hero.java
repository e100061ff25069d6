/**
 * Plays both hero and vehicle: a Hero that is not the static hero is a vehicle, boarded when the
 * hero touches it, after which input moves the vehicle and the hero copies its position. Held and
 * newly pressed keys walk, fire the current weapon, throw grenades and switch weapons, with shots
 * leaving player() in the last walked direction. A hit lands only while heroHit is false, and
 * death starts the fall animation and sets GameCanvas.dying.
 */
public final class Hero extends Actor {
    public static byte rank;
    // the next rank comes at value * 800 points
    public static final short[] rankThresholds = {2, 5, 9, 14};
    public static boolean specialActive;
    public int bullets;
    public int magazines;
    public int grenades;
    public Actor weaponSprite;
    public int fallCounter;
    public int savedScore;
    public int effectFrame = -8;
    private int directionX;
    private int directionY = -1;

    public static final void applyRank() {
        // Each rank adds 5 to maximum health and refills it: rank 1 gives 45.
        hero.maxHealth = 40 + 5 * rank;
        hero.health = hero.maxHealth;
    }

    public final void init(int index) {
        super.init(index);
        if (params[1] != 0) {
            // the vehicle: drawn over the scene, boarded by touching it
            sprite = 4;
            drawLast = true;
            maxHealth = 100;
            health = 100;
        } else {
            // The hero starts with 30 bullets, 3 magazines, 3 grenades and weapon 0, and marks the
            // level's start frame.
            persistent = true;
            bullets = 30;
            magazines = 3;
            grenades = 3;
            maxMagazines = 5;
            weapon = 0;
            pauseTime = GameCanvas.frameCount;
        }
        setAnimation(0, 0);
    }

    public final void onAmmoEmpty() {
        if (weapon == 1) {
            weaponAmmo1 = -1;
        } else {
            weaponAmmo2 = -1;
        }
        weapon = 0;
    }

    public final void damage(int amount) {
        // heroHit blocks further hits once one has landed; health is clamped to 0 on death.
        if (heroHit || health <= 0) {
            return;
        }
        heroHit = true;
        super.damage(amount);
        GameCanvas.damageFlash = 6;
        if (health <= 0) {
            health = 0;
            hero.health = 0;
            hero.fallCounter = 0;
            GameCanvas.dying = true;
            setAnimation(2, 1);
        }
    }

    public final void updateLogic() {
        if (this != hero) {
            if (vehicle == null && health > 0 && touches(hero)) {
                vehicle = this;
                hero.linkedActor = this;
                hero.hidden = true;
                maxMagazines = 5;
            }
            return;
        }
        updateCombo();
        Actor body = player();
        int keys = GameCanvas.keysHeld | GameCanvas.keysPressed;
        // arrows, 2/4/6/8 and the diagonals 1/3/7/9
        int dx = ((keys & 0x12408) != 0 ? 1 : 0) - ((keys & 0x4904) != 0 ? 1 : 0);
        int dy = ((keys & 0x1C002) != 0 ? 1 : 0) - ((keys & 0x701) != 0 ? 1 : 0);
        if (dx != 0 || dy != 0) {
            directionX = dx;
            directionY = dy;
            if (dx != 0) {
                facingLeft = dx < 0;
                body.facingLeft = facingLeft;
            }
            body.walk(dx << 9, dy << 9);
        }
        if ((dx != 0 || dy != 0) != (body.animation == 1)) {
            body.setAnimation(dx != 0 || dy != 0 ? 1 : 0, 0);
        }
        posX = body.posX;
        posY = body.posY;
        int pressed = GameCanvas.keysPressed;
        // Mask 0x1010 is the fire keys; specialActive follows them from press to release.
        if ((pressed & 0x1010) != 0) {
            specialActive = true;
        } else if ((GameCanvas.keysReleased & 0x1010) != 0) {
            specialActive = false;
        }
        if (vehicle != null) {
            // The vehicle fires a shell only while timer is 0, then sets it to 10; its shells come
            // from maxMagazines.
            if ((pressed & 0x1010) != 0 && timer == 0) {
                if (maxMagazines > 0) {
                    --maxMagazines;
                    fire(1);
                    timer = 10;
                } else {
                    GameCanvas.ammoBlink = 20;
                }
            }
            return;
        }
        if (weapon == 0 && (pressed & 0x1010) != 0) {
            // An empty clip reloads 30 from a magazine before the shot; with nothing left the ammo
            // display blinks.
            if (bullets <= 0 && magazines > 0) {
                --magazines;
                bullets = 30;
            }
            if (bullets > 0) {
                --bullets;
                fire(0);
            } else {
                GameCanvas.ammoBlink = 20;
            }
        } else if (weapon == 1 && specialActive && timer == 0 && weaponAmmo1 > 0) {
            --weaponAmmo1;
            fire(0);
            timer = 3;
        } else if (weapon == 2 && (pressed & 0x1010) != 0 && weaponAmmo2 > 0) {
            --weaponAmmo2;
            fire(1);
        }
        if ((pressed & 0x20000) != 0 && grenades > 0) {
            --grenades;
            throwGrenade(this, directionX * 80, directionY * 80);
        }
        if ((pressed & 0x40000) != 0) {
            // Switching tries the next two weapons in turn and keeps the first that is 0 or has
            // ammo: from 0 with weapon 1 unowned and weapon 2 loaded, it picks 2.
            for (int i = 1; i < 3; ++i) {
                int next = (weapon + i) % 3;
                if (next == 0 || (next == 1 ? weaponAmmo1 : weaponAmmo2) > 0) {
                    weapon = (byte) next;
                    break;
                }
            }
        }
    }

    private final void fire(int kind) {
        effectFrame = GameCanvas.frameCount;
        // Shots move 6 pixels (1536) per update on each axis of the last walked direction.
        shoot(player(), kind, directionX * 1536, directionY * 1536);
    }

    public final void draw(int camX, int camY) {
        super.draw(camX, camY);
        int flash = GameCanvas.frameCount - effectFrame;
        if (this == hero && !hidden) {
            if (weaponSprite != null) {
                weaponSprite.posX = posX;
                weaponSprite.posY = posY;
                weaponSprite.facingLeft = facingLeft;
                weaponSprite.draw(camX, camY);
            }
            // For three frames after firing, frames 4 to 6 of sprite 11 show 10 pixels out along
            // the aim; effectFrame starts at -8 so nothing shows at first.
            if (flash >= 0 && flash < 3 && GameCanvas.sprites[11] != null) {
                GameCanvas.sprites[11].draw(4 + flash, (posX - camX >> 8) + directionX * 10, (posY - camY >> 8) + 20 + directionY * 10, false, false);
            }
        }
    }
}

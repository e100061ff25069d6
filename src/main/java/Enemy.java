/**
 * Drives a hostile soldier: it waits until the player is within range and fewer than four enemies
 * are engaged, then faces the player, type 2 walks closer, and each type attacks when timer is 0.
 * activeCount tracks engaged enemies and drops on death or release. Death plays animation 2 once,
 * scores type * 50 through addKill and ends tracking.
 */
public final class Enemy extends Actor {
    // enemies engaged now
    public static int activeCount;

    public final void init(int index) {
        super.init(index);
        health = type == 4 ? 6 : 3;
        setAnimation(0, 0);
    }

    public final void damage(int amount) {
        if (health <= 0) {
            return;
        }
        super.damage(amount);
        if (health <= 0) {
            if (state == 1) {
                --activeCount;
            }
            state = 2;
            setAnimation(2, 1);
            addKill(type * 50);
            if (sceneIndex == trackedIndex) {
                trackedIndex = -1;
            }
        }
    }

    public final void release() {
        if (state == 1) {
            --activeCount;
            state = 0;
        }
        super.release();
    }

    public final void updateLogic() {
        if (health <= 0) {
            if (animationDone) {
                active = false;
            }
            return;
        }
        Actor target = player();
        int dx = target.posX - posX >> 8;
        int dy = target.posY - posY >> 8;
        if (state == 0) {
            // waits until the hero is near
            if (dx < 110 && dx > -110 && dy < 120 && dy > -120 && activeCount < 4) {
                state = 1;
                ++activeCount;
                timer = 25;
            }
            return;
        }
        facingLeft = dx < 0;
        // Distance is |dx| + |dy| in pixels; type 2 closes in until within 60.
        int distance = (dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy);
        boolean moving = type == 2 && distance > 60;
        if (moving) {
            walk(clamp(dx, -1, 1) << 8, clamp(dy, -1, 1) << 8);
        }
        if (moving != (animation == 1)) {
            setAnimation(moving ? 1 : 0, 0);
        }
        if (timer == 0 && distance > 0) {
            if (type == 3) {
                throwGrenade(this, dx, dy);
                timer = 70;
            } else {
                // Aim is scaled to 1024 units per update: dx 30, dy 40, distance 70 give 438 and
                // 585.
                shoot(this, 0, dx * 1024 / distance, dy * 1024 / distance);
                timer = type == 4 ? 12 : 40;
            }
        }
    }
}

import org.junit.Test;

public class ScratchTest {
    @Test
    public void play() throws Exception {
        Emulator.boot(false);
        Emulator.playLevel(2);
        Object hero = Emulator.hero();
        Object enemy = Emulator.sceneObject(2, 1);
        Emulator.place(hero, 80, 450);
        Emulator.press(Emulator.UP);
        Emulator.frames(50);
        for (int i = 0; i < 10; ++i) {
            Emulator.press(Emulator.FIRE);
            StringBuilder b = new StringBuilder();
            for (Object a : (Object[]) Emulator.get("actors")) if (a != null && (Integer) Emulator.member(a, "type") == 11) b.append(Emulator.px(a, "posX") + "," + Emulator.px(a, "posY") + " from " + Emulator.member(a, "linkedActor").getClass().getName() + "; ");
            System.err.println("### enemy " + Emulator.px(enemy, "posX") + "," + Emulator.px(enemy, "posY") + " hp=" + Emulator.member(enemy, "health") + " hero " + Emulator.px(hero, "posX") + "," + Emulator.px(hero, "posY") + " bullets " + b + " heroBullets=" + Emulator.member(hero, "bullets") + " weapon=" + Emulator.num("Actor.weapon") + " paused=" + Emulator.get("paused") + " inActors=" + (((Object[]) Emulator.get("actors"))[3] == enemy));
        }
    }
}

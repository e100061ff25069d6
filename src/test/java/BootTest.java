import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootsToTheMainMenuWithSoundOn() throws Exception {
        Emulator.boot(true);
        assertTrue((Boolean) Emulator.get("soundOn"));
        Emulator.frames(10);
        assertEquals(0, Emulator.num("currentSound"));
    }
}

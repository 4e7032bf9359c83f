/*
 * Checks that asking the resource loader for a file that does not exist raises
 * IllegalStateException.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ResourceManagerTest {
    @Test
    void aMissingFileIsAnIllegalStateException() {
        assertThrows(IllegalStateException.class, () -> new ResourceManager().loadResource("no-such-file"));
    }
}

/*
 * Checks that removing the active server out of three leaves none active and that createServer
 * reuses the freed id.
 */
package melralio.downstream.android.servermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import melralio.downstream.android.AppTest;

import org.junit.Test;

public class ServerManagerTest extends AppTest {

    @Test
    public void freedIdsAreReusedAndRemovingTheActiveOfThreeLeavesNoneActive() {
        ServerManager manager = ServerManager.getInstance();
        addServer("0", "/music");
        addServer("1", "/music");
        addServer("2", "/music");

        manager.removeServer(0); // the active one, with two left
        assertNull(manager.getActiveServer());
        assertEquals(2, manager.getAllServers().length);

        // Id 0 was freed by the removal above, so it is handed out again.
        assertEquals(0, manager.createServer());
    }
}

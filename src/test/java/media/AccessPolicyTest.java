/*
 * Checks which access AccessPolicy.INSTANCE.resolve gives a media session controller, built from a
 * package name, a uid and a trusted flag, and how resolve's second boolean argument changes that.
 */
package media;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Process;

import androidx.media3.session.MediaSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccessPolicyTest {
    private static MediaSession.ControllerInfo controller(String packageName, int uid, boolean trusted) {
        // The test-only factory needs no connecting process; the fixed 1s fill the other fields,
        // so only package, uid and trusted vary between the cases.
        return MediaSession.ControllerInfo.createTestOnlyControllerInfo(packageName, 1, uid, 1, 1, trusted, Bundle.EMPTY);
    }

    @Test
    public void carHostsAndTheAppGetTheLibraryTrustedCallersTheLimitedRootOthersNothing() {
        AccessPolicy policy = AccessPolicy.INSTANCE;
        assertEquals(ControllerAccess.FULL, policy.resolve(controller("com.google.android.projection.gearhead", 10100, false), false));
        // Here the app's own package comes with Process.myUid(), the uid of the running test
        // process.
        assertEquals(ControllerAccess.FULL, policy.resolve(controller("com.belvolix.onthego", Process.myUid(), false), false));
        assertEquals(ControllerAccess.LIMITED, policy.resolve(controller("com.android.systemui", 10101, true), false));
        assertEquals(ControllerAccess.REJECTED, policy.resolve(controller("com.example.other", 10102, false), false));
        // The same untrusted caller that is rejected just above gets FULL when the second argument
        // is true.
        assertEquals(ControllerAccess.FULL, policy.resolve(controller("com.example.other", 10102, false), true));
    }
}

/*
 * Follows a first launch from splash through the three onboarding pages to home, then relaunches
 * to check that the saved onboarding flag sends the game home without onboarding.
 */
package com.zentavel.neonsurvivors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest extends GameHarness {

    @Test
    public void splashThenOnboardingNextThenHomeAndRemembered() {
        launch();
        assertEquals(0, screen());
        assertTrue(this.<Boolean>get(view, "splashMode"));
        until(() -> !this.<Boolean>get(view, "splashMode"), 4000);
        assertEquals(0, screen());
        tap("btnOnboardNext");
        tap("btnOnboardNext");
        // After two Next taps the onboarding screen (0) still shows; the third tap reaches home.
        assertEquals(0, screen());
        tap("btnOnboardNext");
        assertEquals(1, screen());
        assertTrue(prefs().getBoolean("onboarding_done", false));

        closeGame();
        launch();
        until(() -> screen() == 1, 4000);
        assertFalse(this.<Boolean>get(view, "splashMode"));
    }
}

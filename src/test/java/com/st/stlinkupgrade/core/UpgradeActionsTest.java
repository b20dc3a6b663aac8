/*
 * Checks the fields directly: setVolumeName keeps at most 11 characters and keeps shorter names
 * unchanged, and each delete sets its flag and resets the value it drops.
 */
package com.st.stlinkupgrade.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UpgradeActionsTest {
  @Test
  void volumeNameKeepsElevenCharactersAndDeletesDropValues() {
    UpgradeActions actions = new UpgradeActions();
    actions.setVolumeName("ABCDEFGHIJKLM");
    assertEquals("ABCDEFGHIJK", actions.volumeName);
    actions.setVolumeName("MYDRIVE");
    assertEquals("MYDRIVE", actions.volumeName);
    actions.deleteVolumeName();
    assertTrue(actions.deleteVolumeName);
    assertNull(actions.volumeName);
    // setMco is called first so that deleteMco has to reset the values 3 and 16, not values
    // already at their defaults.
    actions.setMco((byte) 3, (byte) 16);
    actions.deleteMco();
    assertTrue(actions.deleteMco);
    assertEquals(-2, actions.mcoSource);
    assertEquals(-1, actions.mcoDivisor);
  }
}

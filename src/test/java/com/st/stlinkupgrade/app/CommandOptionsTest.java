/*
 * Tests CommandOptions by splitting an argument string on spaces, executing it against the real
 * Reporter and a Recorder that stands in for UpgradeActions, and comparing one "status|printed
 * text|calls" string. System.out is redirected to a buffer before each test and restored after it,
 * so the Reporter's output can be asserted. Accepted commands are expected to return 0 and forward
 * calls in a fixed order. Refused ones are expected to return 20, print exactly one message and
 * forward no calls.
 */
package com.st.stlinkupgrade.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.stlinkupgrade.core.UpgradeActions;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CommandOptionsTest {
  /**
   * This buffer is shared by every run call in a test and is reset at the start of each run.
   */
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private PrintStream savedOut;

  /**
   * The real UpgradeActions, recording each call that reaches it.
   */
  private static final class Recorder extends UpgradeActions {
    /**
     * Calls are kept in the order they arrive, so the assertions also check the order of
     * forwarding.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * Joins the parts with single spaces and adds no space before the first part. Example:
     * record("mco", 3, 16) gives "mco 3 16".
     */
    private void record(final Object... parts) {
      StringBuilder call = new StringBuilder();
      for (Object part : parts) {
        call.append(call.length() == 0 ? "" : " ").append(part);
      }
      calls.add(call.toString());
    }

    /**
     * No override calls super, so the inherited fields stay at their starting values and only the
     * call text is recorded.
     */
    @Override public void setVolumeName(final String v) { record("volume", v); }
    @Override public void deleteVolumeName() { record("deleteVolume"); }
    @Override public void setBoardName(final String v) { record("board", v); }
    @Override public void deleteBoardName() { record("deleteBoard"); }
    @Override public void setRpn(final String v) { record("rpn", v); }
    @Override public void deleteRpn() { record("deleteRpn"); }
    @Override public void setUuid(final String v) { record("uuid", v); }
    @Override public void deleteUuid() { record("deleteUuid"); }
    @Override public void setUsbMaxCurrent(final int v) { record("current", v); }
    @Override public void setUsbMaxCurrentConfig(final int v) { record("currentConfig", v); }
    @Override public void setDfuNoPowerOff(final boolean v) { record("dfuNoPowerOff", v); }
    @Override public void setDfuStartTargetAfterEnum(final boolean v) { record("dfuStart", v); }
    @Override public void setMscOption(final byte v) { record("msc", v); }
    @Override public void setShortcutOption(final byte v) { record("shortcut", v); }
    @Override public void setStartupPerf(final byte v) { record("perf", v); }
    @Override public void setMco(final byte s, final byte d) { record("mco", s, d); }
    @Override public void deleteMco() { record("deleteMco"); }
    @Override public void setInternalAction1(final boolean v) { record("action1", v); }
    @Override public void setInternalAction2(final boolean v) { record("action2", v); }
    @Override public void setProd(final boolean v) { record("prod", v); }
    @Override public void setExtendedOption(final boolean v) { record("extended", v); }
  }

  @BeforeEach
  void captureOut() {
    savedOut = System.out;
    // Autoflush is on so that each printed line reaches the buffer before it is read.
    System.setOut(new PrintStream(out, true));
  }

  @AfterEach
  void restoreOut() {
    // Restoring the stream keeps later tests and the test runner from writing into this buffer.
    System.setOut(savedOut);
  }

  private static CommandOptions parse(final String args) {
    CommandOptions options = new CommandOptions();
    // An empty string is mapped to an empty array because "".split(" ") returns one empty element.
    // Splitting on a single space means no argument can contain a space.
    options.parseArgs(args.isEmpty() ? new String[0] : args.split(" "));
    return options;
  }

  /**
   * Runs the command with the real Reporter and returns the exit status, what was printed and
   * what reached the actions.
   */
  private String run(final String args) {
    // The buffer is cleared so that each result shows only what this command printed.
    out.reset();
    Recorder actions = new Recorder();
    long status = parse(args).execute(new Reporter(), actions);
    // strip drops the newline that println adds. An empty middle field means nothing was printed,
    // and an empty last field means no call was forwarded.
    return status + "|" + out.toString().strip() + "|" + String.join(", ", actions.calls);
  }

  @Test
  void acceptedSettingsReachUpgradeActions() {
    // The calls come in a fixed order whatever the argument order: rpn is recorded before shortcut
    // even though -shortcut comes first. The single -usb_max_current value reaches both current
    // setters.
    assertEquals("0||volume MYDRIVE, board BOARD1, rpn R1, uuid U1, current 500, currentConfig 500,"
        + " dfuNoPowerOff true, dfuStart true, msc 77, shortcut 2, perf 1, mco 3 16,"
        + " action1 false, action2 false, prod true, extended true",
        run("-d32_msc -volume MYDRIVE -board BOARD1 -usb_max_current 500 -dfuNoPowerOff"
            + " -dfuStartTargetAfterEnum -dynOpt mscOnOpt -shortcut rpnRule1 -rpn R1 -uuid U1"
            + " -startup_perf balanced -mco_pll 2 -prod"));
    // Deletes arrive as delete calls, and -mco_delete produces deleteMco in place of an mco call.
    assertEquals("0||deleteVolume, deleteBoard, deleteRpn, deleteUuid, dfuNoPowerOff false,"
        + " dfuStart false, msc -1, shortcut -1, perf -1, deleteMco, action1 true, action2 false,"
        + " prod false, extended true",
        run("-deleteV -deleteB -deleteRpn -deleteUuid -mco_delete -dfuPowerOffNormal"
            + " -dfuDoNotStartTargetAfterEnum -internal_action1"));
    // With no MCO option, setMco is still called with -2 and -1, the "not given" values.
    assertEquals("0||msc -1, shortcut -1, perf -1, mco -2 -1, action1 false, action2 false,"
        + " prod false, extended false", run("-msvcp -d32_msc -update"));
  }

  @Test
  void eachRefusalPrintsItsMessageAndForwardsNothing() {
    // Each pair holds the arguments and the exact message that the refusal must print.
    String[][] cases = {
      {"-bogus", "Command syntax error"},
      {"-d32_msc -mco_hse 6", "Command syntax error"},
      {"-usb_max_current 12a", "A wrong string was given as number: 12a"},
      {"-update -force_prog", "Parameter error: update and force_prog flags simultaneously set"},
      {"-jtag -volume MYDRIVE", "-volume NAME_OF_VOLUME: reserved for mass storage firmware type;"
          + " ignored on other firmwares"},
      {"-msvcp -audio", "Parameter error: must choose between jtag, swim, jtag_swim, mass storage,"
          + " audio, d32_msc, d8_msc d8_d32_msc_br or d32_br_pwr"},
      {"-usb_max_current 99", "-usb_max_current Val: max current expected on USB bus, in decimal,"
          + " in the range 100mA-500mA or 100mA-3000mA according to STLink hw"},
      {"-dfuNoPowerOff -dfuPowerOffNormal", "Incompatible instructions for DFU Power Off mode"},
      {"-dfuStartTargetAfterEnum -dfuDoNotStartTargetAfterEnum",
          "Incompatible instructions for DFU Start Target After Enum"},
      {"-volume MYDRIVE -deleteV", "volume ignored because of incompatible command"},
      {"-board B1 -deleteB", "board parameter ignored because of incompatible command"},
      {"-d8_msc -dynOpt mscOffOpt", "-dynOpt incompatible with this firmware type"},
      {"-rpn R1 -deleteRpn", "RPN ignored because of incompatible command"},
      {"-uuid U1 -deleteUuid", "UUID ignored because of incompatible command"},
      {"-d32_msc -shortcut rpnRule1", "RPN parameter is required for shortcut"},
      {"-startup_perf high", "-startup_perf incompatible with this firmware type"},
      {"-shortcut delete", "-shortcut incompatible with this firmware type"},
      {"-d32_br_pwr -mco_hsi 1", "-mco_...: incompatible with this firmware type"},
      {"-jtag -mco_pll 1", "-mco_...: source and divisor incompatible with this firmware type"},
      {"-d32_br_pwr -deleteV", "Mass Storage Volume params incompatible with this firmware type"},
      {"-d32_br_pwr -board B1", "-usb_max_current/-board incompatible with this firmware type"},
      {"-jtag -prod", "-prod incompatible with this firmware type"},
      {"-d32_msc -mco_delete -mco_hsi 1", "MCO param ignored because of incompatible command"},
      {"-internal_action1 -internal_action2", "action1 ignored because of incompatible command"},
    };
    for (String[] c : cases) {
      // The arguments are passed as the assertion message so that a failure names its case. The
      // trailing "|" requires an empty list of calls.
      assertEquals("20|" + c[1] + "|", run(c[0]), c[0]);
    }
  }

  @Test
  void nullReporterOrActionsRefuseSilently() {
    // With a null reporter, each refusal still returns 20 and forwards nothing.
    for (String args : new String[] {"-d32_br_pwr -mco_hsi 1", "-jtag -mco_pll 1", "-bogus"}) {
      Recorder actions = new Recorder();
      assertEquals(20L, parse(args).execute(null, actions), args);
      assertTrue(actions.calls.isEmpty(), args);
    }
    assertEquals(20L, parse("-jtag").execute(new Reporter(), null));
    // This covers every execute call in the test, none of which printed anything.
    assertEquals("", out.toString());
  }

  @Test
  void reservedAndOverlongVolumeNames() {
    // The reserved-name check ignores case, so the lowercase node_ prefix is refused as well.
    assertEquals("20|-volume node_f446 reserved for ST boards|", run("-volume node_f446"));
    assertEquals("20|-volume DIS_L4 reserved for ST boards|", run("-volume DIS_L4"));
    // With -msvcp, the same reserved prefix is accepted.
    assertTrue(run("-msvcp -volume NODE_F446").startsWith("0||volume NODE_F446,"));
    // The warning is printed but the status stays 0. The Recorder sees all 13 characters because
    // the truncation happens in UpgradeActions.setVolumeName, which the Recorder overrides.
    assertTrue(run("-volume ABCDEFGHIJKLM").startsWith("0|-volume NAME_OF_VOLUME: is limited to 11"
        + " characters and has been truncated|volume ABCDEFGHIJKLM,"));
  }

  @Test
  void flagsReadBackByTheProgram() {
    // These flags are read back after parsing alone, without calling execute.
    CommandOptions options =
        parse("-LIST -checkVer -checkDfuVer -displayLastJtagVer -force_prog -jtag -swim -sn ab12");
    assertTrue(options.hasOptions());
    assertTrue(options.isList());
    assertTrue(options.isCheckVer());
    assertTrue(options.isCheckDfuVer());
    assertTrue(options.isDisplayLastJtagVer());
    assertTrue(options.isForceProg());
    assertEquals(3, options.getFirmwareType());
    // The serial number is read back in upper case.
    assertEquals("AB12", options.serialNumber);
    // An empty command gives no options and firmware type 0.
    CommandOptions none = parse("");
    assertFalse(none.hasOptions());
    assertFalse(none.isList());
    assertEquals(0, none.getFirmwareType());
  }
}

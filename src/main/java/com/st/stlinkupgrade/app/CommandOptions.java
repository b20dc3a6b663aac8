/*
 * Turns a command-line argument array into option fields, then checks the combination and, if it
 * is valid, pushes the chosen settings into an UpgradeActions object. parseArgs must run first,
 * because execute reads only the fields it fills in. execute runs a fixed series of checks. The
 * first check that fails prints a message through the Reporter when one is given and returns 20.
 * Only when every check passes and actions is non-null does it call the setters and return 0.
 * Options that take a value use local expect flags, so the next argument is read as that option's
 * value.
 */
package com.st.stlinkupgrade.app;

import com.st.stlinkupgrade.core.UpgradeActions;

public final class CommandOptions {
  /**
   * Set by every argument that is not read as the value of a previous option, including
   * unrecognized arguments, so hasOptions is true even for a bad command line.
   */
  private boolean anyOption = false;
  private boolean update = false;
  private boolean forceProg = false;
  private boolean msvcpOnly = false;
  private boolean massStorage = false;
  private boolean jtag = false;
  private boolean swim = false;
  private boolean jtagSwim = false;
  private boolean audio = false;
  private boolean d8Msc = false;
  private boolean d32Msc = false;
  private boolean d8d32MscBr = false;
  private boolean d32BrPwr = false;
  private boolean deleteVolume = false;
  private boolean invalidArg = false;
  private boolean deleteBoard = false;
  private boolean dfuNoPowerOff = false;
  private boolean dfuPowerOffNormal = false;
  private boolean dfuStartTargetAfterEnum = false;
  private boolean dfuDoNotStartTargetAfterEnum = false;
  /**
   * -1 means -usb_max_current was not given. execute accepts only 100 to 3000 inclusive.
   */
  private int maxCurrent = -1;
  /**
   * When several firmware options are given, the last one wins here, but execute rejects the
   * command when more than one firmware flag is set.
   */
  private int firmwareType = 0;
  private String volumeName = null;
  private String boardName = null;
  /**
   * Holds the last value that failed to parse as an integer, from either -usb_max_current or an
   * MCO divider, and makes execute stop before any other setting is applied.
   */
  private String badNumberText = null;
  /**
   * Stored upper-cased; execute does not read it.
   */
  String serialNumber = null;
  private boolean checkVer = false;
  private boolean checkDfuVer = false;
  private boolean displayLastJtagVer = false;
  private boolean list = false;
  /**
   * For these byte modes, -1 means the option was not given or its value was rejected. execute
   * passes them on unchanged.
   */
  private byte mscMode = -1;
  private byte shortcutMode = -1;
  private byte performanceMode = -1;
  /**
   * Starts at -2 so that "no MCO option" stays distinct from -1, which -mco_delete sets.
   */
  private byte mcoSource = -2;
  private byte mcoDivisor = -1;
  private boolean deleteMco = false;
  private boolean internalAction1 = false;
  private boolean internalAction2 = false;
  private boolean prod = false;
  private boolean extendedOption = false;
  private String rpnString = null;
  private boolean deleteRpn = false;
  private String uuidString = null;
  private boolean deleteUuid = false;

  /**
   * Every expect check comes before option matching, so a value is taken as it is even when it
   * looks like an option: "-volume -jtag" sets volumeName to "-jtag". If the arguments end right
   * after a value option, its field keeps its old value. Only mscMode and extendedOption are reset
   * on entry, so the other fields keep their values across repeated calls.
   */
  final void parseArgs(final String[] args) {
    boolean expectNumber = false;
    boolean expectVolume = false;
    boolean expectSerialNumber = false;
    boolean expectBoard = false;
    boolean expectDynOptMode = false;
    boolean expectShortcutMode = false;
    boolean expectRpnString = false;
    boolean expectUuidString = false;
    boolean expectPerformanceMode = false;
    boolean expectMcoDivider = false;
    mscMode = -1;
    extendedOption = false;

    for (int i = 0; i < args.length; i++) {
      if (expectNumber) {
        try {
          // On a parse failure, maxCurrent keeps its previous value; execute rejects the command
          // through badNumberText before it looks at the range.
          maxCurrent = Integer.parseInt(args[i]);
        } catch (NumberFormatException e) {
          badNumberText = args[i];
        }
        expectNumber = false;
      } else if (expectVolume) {
        volumeName = args[i];
        expectVolume = false;
      } else if (expectBoard) {
        boardName = args[i];
        expectBoard = false;
      } else if (expectSerialNumber) {
        serialNumber = args[i].toUpperCase();
        expectSerialNumber = false;
      } else if (expectDynOptMode) {
        // Matching ignores case. Any other word clears the mode and marks the command as a syntax
        // error.
        if (args[i].equalsIgnoreCase("mscOnOpt")) {
          mscMode = 77;
        } else if (args[i].equalsIgnoreCase("mscOffOpt")) {
          mscMode = 86;
        } else if (args[i].equalsIgnoreCase("mscAlwaysOff")) {
          mscMode = 87;
        } else {
          mscMode = -1;
          invalidArg = true;
        }
        expectDynOptMode = false;
      } else if (expectShortcutMode) {
        if (args[i].equalsIgnoreCase("delete")) {
          shortcutMode = 0;
        } else if (args[i].equalsIgnoreCase("v3mini")) {
          shortcutMode = 1;
        } else if (args[i].equalsIgnoreCase("rpnRule1")) {
          shortcutMode = 2;
        } else {
          shortcutMode = -1;
          invalidArg = true;
        }
        expectShortcutMode = false;
      } else if (expectRpnString) {
        rpnString = args[i];
        expectRpnString = false;
      } else if (expectUuidString) {
        uuidString = args[i];
        expectUuidString = false;
      } else if (expectPerformanceMode) {
        if (args[i].equalsIgnoreCase("high")) {
          performanceMode = 0;
        } else if (args[i].equalsIgnoreCase("balanced")) {
          performanceMode = 1;
        } else if (args[i].equalsIgnoreCase("lowpower")) {
          performanceMode = 2;
        } else if (args[i].equalsIgnoreCase("default")) {
          performanceMode = 3;
        } else {
          performanceMode = -1;
          invalidArg = true;
        }
        expectPerformanceMode = false;
      } else if (expectMcoDivider) {
        // Starting at -1 makes a non-numeric divider fail the range test too, so it sets both
        // badNumberText and invalidArg.
        int divider = -1;
        try {
          divider = Integer.parseInt(args[i]);
        } catch (NumberFormatException e) {
          badNumberText = args[i];
        }
        // Worked example: a divider of 1 gives 0, 2 gives 16 and 5 gives 64. A divider of 0 or 6
        // is rejected.
        if (divider > 0 && divider <= 5) {
          // divider 1..5 is stored zero-based in the upper nibble
          mcoDivisor = (byte) ((divider - 1) << 4);
        } else {
          mcoDivisor = -1;
          invalidArg = true;
        }
        expectMcoDivider = false;
      } else if (args[i].equalsIgnoreCase("-jtag")) {
        firmwareType = 2;
        jtag = true;
        anyOption = true;
      } else if (args[i].equalsIgnoreCase("-swim")) {
        firmwareType = 3;
        swim = true;
        anyOption = true;
      } else if (args[i].equalsIgnoreCase("-jtag_swim")) {
        firmwareType = 4;
        jtagSwim = true;
        anyOption = true;
      } else if (args[i].equalsIgnoreCase("-msvcp")) {
        msvcpOnly = true;
        // -msvcp selects firmwareType 5 only if no MSC variant was seen earlier, and a later MSC
        // variant clears massStorage. So "-msvcp -d32_msc" and "-d32_msc -msvcp" both end with
        // firmwareType 7 and massStorage false.
        if (!d32Msc && !d8d32MscBr && !d8Msc) {
          firmwareType = 5;
          massStorage = true;
        }
        anyOption = true;
      } else if (args[i].equalsIgnoreCase("-audio")) {
        firmwareType = 6;
        audio = true;
        anyOption = true;
      } else if (args[i].equalsIgnoreCase("-d32_msc")) {
        firmwareType = 7;
        d32Msc = true;
        massStorage = false;
        anyOption = true;
      } else if (args[i].equalsIgnoreCase("-d8_d32_msc_br")) {
        firmwareType = 9;
        d8d32MscBr = true;
        massStorage = false;
        anyOption = true;
      } else if (args[i].equalsIgnoreCase("-d8_msc")) {
        firmwareType = 8;
        d8Msc = true;
        massStorage = false;
        anyOption = true;
      } else if (args[i].equalsIgnoreCase("-d32_br_pwr")) {
        firmwareType = 10;
        d32BrPwr = true;
        anyOption = true;
      } else if (args[i].equalsIgnoreCase("-update")) {
        update = true;
        anyOption = true;
      } else if (args[i].equalsIgnoreCase("-force_prog")) {
        forceProg = true;
        anyOption = true;
      } else if (args[i].equalsIgnoreCase("-usb_max_current")) {
        expectNumber = true;
        anyOption = true;
        extendedOption = true;
      } else if (args[i].equalsIgnoreCase("-volume")) {
        expectVolume = true;
        anyOption = true;
        extendedOption = true;
      } else if (args[i].equalsIgnoreCase("-deleteV")) {
        deleteVolume = true;
        anyOption = true;
        extendedOption = true;
      } else if (args[i].equalsIgnoreCase("-board")) {
        expectBoard = true;
        anyOption = true;
        extendedOption = true;
      } else if (args[i].equalsIgnoreCase("-deleteB")) {
        deleteBoard = true;
        anyOption = true;
        extendedOption = true;
      } else if (args[i].equalsIgnoreCase("-dfuNoPowerOff")) {
        dfuNoPowerOff = true;
        anyOption = true;
        extendedOption = true;
      } else if (args[i].equalsIgnoreCase("-dfuPowerOffNormal")) {
        dfuPowerOffNormal = true;
        anyOption = true;
        extendedOption = true;
      } else if (args[i].equalsIgnoreCase("-dfuStartTargetAfterEnum")) {
        dfuStartTargetAfterEnum = true;
        anyOption = true;
        extendedOption = true;
      } else if (args[i].equalsIgnoreCase("-dfuDoNotStartTargetAfterEnum")) {
        dfuDoNotStartTargetAfterEnum = true;
        anyOption = true;
        extendedOption = true;
      } else if (args[i].equalsIgnoreCase("-sn")) {
        expectSerialNumber = true;
        anyOption = true;
      } else if (args[i].equalsIgnoreCase("-checkVer")) {
        checkVer = true;
        anyOption = true;
      } else if (args[i].equalsIgnoreCase("-checkDfuVer")) {
        checkDfuVer = true;
        anyOption = true;
      } else if (args[i].equalsIgnoreCase("-displayLastJtagVer")) {
        displayLastJtagVer = true;
        anyOption = true;
      } else if (args[i].equalsIgnoreCase("-list")) {
        list = true;
        anyOption = true;
      } else if (args[i].equalsIgnoreCase("-dynOpt")) {
        expectDynOptMode = true;
        anyOption = true;
      } else if (args[i].equalsIgnoreCase("-shortcut")) {
        expectShortcutMode = true;
        anyOption = true;
        extendedOption = true;
      } else if (args[i].equalsIgnoreCase("-rpn")) {
        expectRpnString = true;
        anyOption = true;
        extendedOption = true;
      } else if (args[i].equalsIgnoreCase("-deleteRpn")) {
        deleteRpn = true;
        anyOption = true;
        extendedOption = true;
      } else if (args[i].equalsIgnoreCase("-uuid")) {
        expectUuidString = true;
        anyOption = true;
        extendedOption = true;
      } else if (args[i].equalsIgnoreCase("-deleteUuid")) {
        deleteUuid = true;
        anyOption = true;
        extendedOption = true;
      } else if (args[i].equalsIgnoreCase("-startup_perf")) {
        expectPerformanceMode = true;
        anyOption = true;
        extendedOption = true;
      } else if (args[i].equalsIgnoreCase("-mco_hse")) {
        // Each MCO source option makes the next argument its divider; the source value is kept
        // even if that divider is then rejected.
        mcoSource = 2;
        expectMcoDivider = true;
        anyOption = true;
      } else if (args[i].equalsIgnoreCase("-mco_hsi")) {
        mcoSource = 1;
        expectMcoDivider = true;
        anyOption = true;
      } else if (args[i].equalsIgnoreCase("-mco_pll")) {
        mcoSource = 3;
        expectMcoDivider = true;
        anyOption = true;
      } else if (args[i].equalsIgnoreCase("-mco_none")) {
        // -mco_none reads no value and sets the divisor to 0 directly.
        mcoSource = 0;
        mcoDivisor = 0;
        anyOption = true;
      } else if (args[i].equalsIgnoreCase("-mco_delete")) {
        mcoSource = -1;
        deleteMco = true;
        anyOption = true;
        extendedOption = true;
      } else if (args[i].equalsIgnoreCase("-internal_action1")) {
        internalAction1 = true;
        anyOption = true;
        extendedOption = true;
      } else if (args[i].equalsIgnoreCase("-internal_action2")) {
        internalAction2 = true;
        anyOption = true;
        extendedOption = true;
      } else if (args[i].equalsIgnoreCase("-prod")) {
        prod = true;
        anyOption = true;
      } else {
        invalidArg = true;
        anyOption = true;
      }
    }
  }
  /**
   * Also true when only unrecognized arguments were given.
   */
  final boolean hasOptions() {
    return anyOption;
  }
  final int getFirmwareType() {
    return firmwareType;
  }
  final boolean isForceProg() {return forceProg; }
  final boolean isCheckVer() { return checkVer; }
  final boolean isCheckDfuVer() { return checkDfuVer; }
  final boolean isDisplayLastJtagVer() { return displayLastJtagVer; }
  final boolean isList() { return list; }
  /**
   * Some failing checks also reset a field before returning (maxCurrent, boardName, mcoSource).
   * Calling execute again after a failure can therefore see different values.
   */
  final long execute(final Reporter reporter, final UpgradeActions actions) {
    if (invalidArg) {
      if (reporter != null) {
        reporter.printMessage("Command syntax error");
      }
      return 20L;
    }
    if (badNumberText != null) {
      if (reporter != null) {
        reporter.printMessage("A wrong string was given as number: " + badNumberText);
      }
      return 20L;
    }
    if (update && forceProg) {
      if (reporter != null) {
        reporter.printMessage("Parameter error: update and force_prog flags simultaneously set");
      }
      return 20L;
    }
    if (volumeName != null) {
      if (!msvcpOnly) {
        // With no reporter, the short-circuit returns 20 without calling isReservedVolume, so
        // -volume without -msvcp always fails in that case.
        if (reporter == null || Reporter.isReservedVolume(volumeName)) {
          if (reporter != null) {
            reporter.printMessage("-volume " + volumeName + " reserved for ST boards");
          }
          return 20L;
        } else if (!d32Msc && !d8d32MscBr && !d8Msc) {
          massStorage = true;
          firmwareType = 5;
        }
      }
      // These firmwares reject -volume even when -msvcp was given.
      if (jtag || swim || jtagSwim || audio || d32BrPwr) {
        if (reporter != null) {
          reporter.printMessage("-volume NAME_OF_VOLUME: reserved for mass storage firmware type;"
              + " ignored on other firmwares");
        }
        return 20L;
      } else if (volumeName.length() > UpgradeActions.MAX_VOLUME_LENGTH
          && reporter != null) {
        reporter.printMessage("-volume NAME_OF_VOLUME: is limited to 11"
            + " characters and has been truncated");
      }
    }
    // Counts firmware flags rather than comparing firmwareType, because firmwareType only records
    // the last one parsed.
    int count = 0;
    if (jtag) {
      count++;
    }
    if (swim) {
      count++;
    }
    if (jtagSwim) {
      count++;
    }
    if (massStorage) {
      count++;
    }
    if (audio) {
      count++;
    }
    if (d8Msc) {
      count++;
    }
    if (d32Msc) {
      count++;
    }
    if (d8d32MscBr) {
      count++;
    }
    if (d32BrPwr) {
      count++;
    }
    if (count > 1) {
      if (reporter != null) {
        reporter.printMessage("Parameter error: must choose between jtag, swim, jtag_swim, "
            + "mass storage, audio, d32_msc, d8_msc d8_d32_msc_br or d32_br_pwr");
      }
      return 20L;
    }
    // Example: 50 or 3500 is rejected and maxCurrent goes back to -1, while 100 and 3000 are
    // accepted.
    if (maxCurrent != -1 && (maxCurrent < 100 || maxCurrent > 3000)) {
      if (reporter != null) {
        reporter.printMessage("-usb_max_current Val: max current expected on USB bus, in decimal, "
            + "in the range 100mA-500mA or 100mA-3000mA according to STLink hw");
      }
      maxCurrent = -1;
      return 20L;
    }
    if (dfuNoPowerOff && dfuPowerOffNormal) {
      if (reporter != null) {
        reporter.printMessage("Incompatible instructions for DFU Power Off mode");
      }
      return 20L;
    }
    if (dfuStartTargetAfterEnum && dfuDoNotStartTargetAfterEnum) {
      if (reporter != null) {
        reporter.printMessage("Incompatible instructions for DFU Start Target After Enum");
      }
      return 20L;
    }
    if (volumeName != null && deleteVolume) {
      if (reporter != null) {
        reporter.printMessage("volume ignored because of incompatible command");
      }
      return 20L;
    }
    if (deleteBoard && boardName != null) {
      if (reporter != null) {
        reporter.printMessage("board parameter ignored because of incompatible command");
      }
      return 20L;
    }
    // Any -dynOpt mode needs d8d32MscBr, d32Msc or mass storage firmware. An invalid mode was
    // already caught as a syntax error.
    if ((mscMode == 86
        || mscMode == 87
        || mscMode == 77)
        && !d8d32MscBr && !d32Msc && !massStorage) {
      if (reporter != null) {
        reporter.printMessage("-dynOpt incompatible with this firmware type");
      }
      return 20L;
    }
    if (rpnString != null && deleteRpn) {
      if (reporter != null) {
        reporter.printMessage("RPN ignored because of incompatible command");
      }
      return 20L;
    }
    if (uuidString != null && deleteUuid) {
      if (reporter != null) {
        reporter.printMessage("UUID ignored because of incompatible command");
      }
      return 20L;
    }
    // Shortcut mode 2 (rpnRule1) cannot be used without -rpn.
    if (rpnString == null && shortcutMode == 2) {
      if (reporter != null) {
        reporter.printMessage("RPN parameter is required for shortcut");
      }
      return 20L;
    }
    // mcoSource -2 means no MCO option was given and -1 means -mco_delete. Neither one is checked
    // here.
    if (!d32Msc && !d8d32MscBr) {
      // This block also runs when no firmware option was given (firmwareType 0). For those
      // firmwares, the only MCO settings allowed are source 1 or 2 with divider 1 (divisor 0) and
      // source 3 with divider 2 (divisor 16). Source 0 from -mco_none always passes. d32BrPwr
      // rejects every MCO setting.
      if (performanceMode != -1) {
        if (reporter != null) {
          reporter.printMessage("-startup_perf incompatible with this firmware type");
        }
        return 20L;
      }
      if (shortcutMode != -1) {
        if (reporter != null) {
          reporter.printMessage("-shortcut incompatible with this firmware type");
        }
        return 20L;
      }
      if (mcoSource != -2
          && mcoSource != -1) {
        if (d32BrPwr) {
          if (reporter != null) {
            reporter.printMessage("-mco_...: incompatible with this firmware type");
          }
          mcoSource = -2;
          return 20L;
        } else if ((mcoSource == 1
              && mcoDivisor != 0)
            || (mcoSource == 2
              && mcoDivisor != 0)
            || (mcoSource == 3
              && mcoDivisor != 16)) {
          if (reporter != null) {
            reporter.printMessage(
                "-mco_...: source and divisor incompatible with this firmware type");
          }
          mcoSource = -2;
          return 20L;
        }
      }
    }
    // d32BrPwr firmware takes no mass storage volume, board name or USB current settings.
    if (d32BrPwr) {
      if (msvcpOnly || volumeName != null || deleteVolume) {
        if (reporter != null) {
          reporter.printMessage("Mass Storage Volume params incompatible with this firmware type");
        }
        return 20L;
      }
      if (boardName != null || maxCurrent != -1) {
        if (reporter != null) {
          reporter.printMessage("-usb_max_current/-board incompatible with this firmware type");
        }
        maxCurrent = -1;
        boardName = null;
        return 20L;
      }
    }
    // -prod is allowed only with d32Msc, d8d32MscBr, d32BrPwr or no firmware flag at all.
    if ((jtag || swim || jtagSwim || massStorage || audio || d8Msc) && prod) {
      if (reporter != null) {
        reporter.printMessage("-prod incompatible with this firmware type");
      }
      return 20L;
    }
    // Order matters because -mco_delete overwrites the source: "-mco_hsi 1 -mco_delete" leaves
    // source -1 and passes as a delete, while "-mco_delete -mco_hsi 1" leaves source 1 and is
    // rejected here.
    if (mcoSource != -2
        && mcoSource != -1
        && deleteMco) {
      if (reporter != null) {
        reporter.printMessage("MCO param ignored because of incompatible command");
      }
      return 20L;
    }
    if (internalAction1 && internalAction2) {
      if (reporter != null) {
        reporter.printMessage("action1 ignored because of incompatible command");
      }
      return 20L;
    }
    // A null actions object still fails, but only after every check has had the chance to report
    // its message.
    if (actions == null) {
      return 20L;
    }
    // Delete and set were already rejected as a pair for volume, board, RPN and UUID, so at most
    // one branch of each pair has anything to do.
    if (deleteVolume) {
      actions.deleteVolumeName();
    } else if (volumeName != null) {
      actions.setVolumeName(volumeName);
    }
    if (deleteBoard) {
      actions.deleteBoardName();
    } else if (boardName != null) {
      actions.setBoardName(boardName);
    }
    if (deleteRpn) {
      actions.deleteRpn();
    } else if (rpnString != null) {
      actions.setRpn(rpnString);
    }
    if (deleteUuid) {
      actions.deleteUuid();
    } else if (uuidString != null) {
      actions.setUuid(uuidString);
    }
    // Both setters receive the same validated value.
    if (maxCurrent != -1) {
      actions.setUsbMaxCurrent(maxCurrent);
      actions.setUsbMaxCurrentConfig(maxCurrent);
    }
    // The pair checks above ensure at most one of each DFU setter pair runs, so no later call
    // overrides an earlier one.
    if (dfuNoPowerOff) {
      actions.setDfuNoPowerOff(true);
    }
    if (dfuPowerOffNormal) {
      actions.setDfuNoPowerOff(false);
    }
    if (dfuStartTargetAfterEnum) {
      actions.setDfuStartTargetAfterEnum(true);
    }
    if (dfuDoNotStartTargetAfterEnum) {
      actions.setDfuStartTargetAfterEnum(false);
    }
    // These are called even when the option was absent, so UpgradeActions receives -1 for "not
    // given".
    actions.setMscOption(mscMode);
    actions.setShortcutOption(shortcutMode);
    actions.setStartupPerf(performanceMode);
    if (deleteMco) {
      actions.deleteMco();
    } else {
      // Reached with -2 and -1 when no MCO option was given, so setMco must cope with those
      // defaults.
      actions.setMco(mcoSource, mcoDivisor);
    }
    // The boolean flags are always sent, so a false value is passed on explicitly rather than
    // skipped.
    actions.setInternalAction1(internalAction1);
    actions.setInternalAction2(internalAction2);
    actions.setProd(prod);
    actions.setExtendedOption(extendedOption);
    return 0L;
  }
}

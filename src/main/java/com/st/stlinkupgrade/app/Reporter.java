package com.st.stlinkupgrade.app;

/**
 * Tells the user why a command was refused or changed.
 */
public class Reporter {
  /**
   * Prints the message as one line on standard output.
   */
  void printMessage(final String message) {
    System.out.println(message);
  }

  /**
   * True when the volume name is one that ST boards use for their own drive: it begins with NODE_
   * or DIS_, ignoring case.
   */
  static boolean isReservedVolume(final String name) {
    return name.regionMatches(true, 0, "NODE_", 0, 5) || name.regionMatches(true, 0, "DIS_", 0, 4);
  }
}

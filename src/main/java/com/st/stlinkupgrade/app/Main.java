package com.st.stlinkupgrade.app;

import com.st.stlinkupgrade.core.UpgradeActions;

/**
 * Starts the command line: parses the arguments, executes them and exits with the returned status
 * (0 when accepted, 20 when refused).
 */
public final class Main {
  private Main() {
  }

  public static void main(final String[] args) {
    CommandOptions options = new CommandOptions();
    options.parseArgs(args);
    System.exit((int) options.execute(new Reporter(), new UpgradeActions()));
  }
}

package galsaren.s700.api.service;

/**
 * How the s700 writer and reader tell the meter's answers apart.
 */
final class CommandRules {

  private CommandRules() {
  }

  /**
   * The meter's acknowledgement codes: '!' without data, 'Y', 'Z', '^' and '_'.
   */
  static boolean isAcknowledged(int cmd, byte[] data) {
    if (cmd == '!') {
      return data == null || data.length == 0;
    }
    return cmd == 'Y' || cmd == 'Z' || cmd == '^' || cmd == '_';
  }

  /**
   * The commands that ask the meter for a report, after whose acknowledgement the writer also
   * waits for the report.
   */
  static boolean expectsReport(int cmd) {
    switch (cmd) {
      case CommandBuilder.GET_TRIP_INFO:
      case CommandBuilder.GET_TOTAL_STATS:
      case CommandBuilder.GET_DAILY_STATS:
      case CommandBuilder.GET_RATE:
      case CommandBuilder.GET_CONFIG:
      case CommandBuilder.GET_STATUS:
      case CommandBuilder.GET_CAB_ID:
      case CommandBuilder.GET_DRIVER_ID:
      case CommandBuilder.GET_DATE_TIME:
      case CommandBuilder.GET_EXTRAS:
        return true;
      default:
        return false;
    }
  }
}

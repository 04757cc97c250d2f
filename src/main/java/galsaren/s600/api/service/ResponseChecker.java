package galsaren.s600.api.service;

/**
 * Terminal and retry sets never overlap. Retry codes equal the command bytes of getTripData,
 * getStatistics, getDailyStatistics, getCurrentRate and getConfiguration; 0x5A equals ack's.
 */
final class ResponseChecker {

  /**
   * Checks if the byte is equal to one of the Communication Termination Codes
   * @param code The byte to check
   * @param data The data that came with the code
   * @return true if the byte is a Communication Termination Code
   */
  public static boolean isTerminalCode(int code, byte[] data) {
    /*
    Codes that terminate the communication process:
        • '!' without data
        • 'Y'
        • 'Z'
        • '^'
        • '_'
     */
    if(code == 0x21 && (data == null || data.length == 0))  {
      return true;
    }
    if(code == 0x5A) {
      return true;
    }
    if(code == 0x59) {
      return true;
    }
    if(code == 0x5E) {
      return true;
    }
    if(code ==0x5F) {
      return true;
    }
    // '!' carrying data reaches this point and counts as not terminal.
    return false;
  }

  /**
   * Checks if the byte is equal to one of the Retry Request Codes
   * @param code The byte to check
   * @return  true if the byte is a Retry Request Code
   */
  public static boolean isRetryCode(int code){
    /*
    Codes that request for retry of the last passage:
         • 'D'
         • 'N'
         • 'R'
         • 'a'
         • 'c'
     */
    if(code == 0x44) return true;
    if(code == 0x4E) return true;
    if(code == 0x52) return true;
    if(code == 0x61) return true;
    if(code == 0x63) return true;
    return false;
  }

}

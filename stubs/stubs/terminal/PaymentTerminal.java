// Stand-in for a contactless payment terminal (an NFC POS reader), which can't be had here. It holds the
// phone to the app's HostApduService and sends a terminal's command sequence: SELECT PPSE, SELECT AID
// from the answer, GET PROCESSING OPTIONS with the PDOL data, READ RECORD per the AFL, and GENERATE AC
// with the CDOL1 data where the card asks for it; then it deactivates the link.
package stubs.terminal;

import android.nfc.cardemulation.HostApduService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PaymentTerminal {
  private static final String PPSE = "325041592E5359532E4444463031";
  // The terminal stands in Iraq (ISO 3166 numeric 368).
  private static final String TERMINAL_COUNTRY = "0368";

  private final HostApduService card;
  private final PrintStream out;
  private final SecureRandom random = new SecureRandom();
  private final Map<String, String> terminalData = new LinkedHashMap<>();

  /** Everything the card answered, by tag (hex), over the whole tap. */
  public final Map<String, String> cardData = new LinkedHashMap<>();
  /** The status word of the last answer, e.g. "9000". */
  public String lastStatus;

  public PaymentTerminal(HostApduService card, PrintStream out) {
    this.card = card;
    this.out = out;
  }

  /**
   * Runs one tap for the amount (minor units) and the ISO 4217 numeric currency code.
   * Returns true when the card answered every command with 9000 and gave a cryptogram (9F26).
   */
  public boolean tap(long amount, int currency) {
    prepareTerminalData(amount, currency);
    try {
      byte[] fci = send("00A404000E" + PPSE + "00");
      if (!ok(fci)) {
        return false;
      }
      String aid = cardData.get("4F");
      if (aid == null) {
        return false;
      }
      byte[] select = send("00A40400" + len(aid) + aid + "00");
      if (!ok(select)) {
        return false;
      }
      String pdolData = dolData(cardData.get("9F38"));
      byte[] gpo = send("80A80000" + len("83" + len(pdolData) + pdolData) + "83" + len(pdolData) + pdolData + "00");
      if (!ok(gpo)) {
        return false;
      }
      String afl = cardData.get("94");
      if (afl == null && cardData.containsKey("80")) {
        String format1 = cardData.get("80");
        afl = format1.substring(4);
      }
      if (afl != null) {
        for (int i = 0; i + 8 <= afl.length(); i += 8) {
          int sfi = Integer.parseInt(afl.substring(i, i + 2), 16) >> 3;
          int first = Integer.parseInt(afl.substring(i + 2, i + 4), 16);
          int last = Integer.parseInt(afl.substring(i + 4, i + 6), 16);
          for (int record = first; record <= last; record++) {
            byte[] answer = send(String.format("00B2%02X%02X00", record, (sfi << 3) | 4));
            if (!ok(answer)) {
              return false;
            }
          }
        }
      }
      if (!cardData.containsKey("9F26") && cardData.containsKey("8C")) {
        String cdolData = dolData(cardData.get("8C"));
        byte[] generateAc = send("80AE8000" + len(cdolData) + cdolData + "00");
        if (!ok(generateAc)) {
          return false;
        }
      }
      return cardData.containsKey("9F26");
    } finally {
      card.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
      out.println("terminal: link deactivated");
    }
  }

  private void prepareTerminalData(long amount, int currency) {
    cardData.clear();
    terminalData.clear();
    byte[] un = new byte[4];
    random.nextBytes(un);
    terminalData.put("9F02", String.format("%012d", amount));
    terminalData.put("9F03", "000000000000");
    terminalData.put("9F1A", TERMINAL_COUNTRY);
    terminalData.put("5F2A", String.format("%04d", currency));
    terminalData.put("9A", new SimpleDateFormat("yyMMdd").format(new Date()));
    terminalData.put("9C", "00");
    terminalData.put("9F37", hex(un));
    terminalData.put("95", "0000000000");
    terminalData.put("9F35", "22");
    terminalData.put("9F33", "E0F8C8");
    terminalData.put("9F34", "3F0000");
    terminalData.put("9F66", "36A04000");
    terminalData.put("9F4E", "");
    terminalData.put("9F7C", "");
    terminalData.put("9F45", "0000");
    terminalData.put("9F4C", "0000000000000000");
    terminalData.put("9F1D", "0000000000000000");
    terminalData.put("9F15", "5999");
    terminalData.put("9F6A", hex(un));
    terminalData.put("9F40", "6000F0A001");
    terminalData.put("9F21", new SimpleDateFormat("HHmmss").format(new Date()));
  }

  // The values the card's data object list asks for, each cut or left-padded with zeros to its length.
  private String dolData(String dol) {
    StringBuilder data = new StringBuilder();
    if (dol == null) {
      return "";
    }
    int i = 0;
    while (i < dol.length()) {
      int tagEnd = i + 2;
      if ((Integer.parseInt(dol.substring(i, i + 2), 16) & 0x1F) == 0x1F) {
        while ((Integer.parseInt(dol.substring(tagEnd, tagEnd + 2), 16) & 0x80) != 0) {
          tagEnd += 2;
        }
        tagEnd += 2;
      }
      String tag = dol.substring(i, tagEnd);
      int length = Integer.parseInt(dol.substring(tagEnd, tagEnd + 2), 16) * 2;
      String value = terminalData.getOrDefault(tag, "");
      if (value.length() > length) {
        value = value.substring(value.length() - length);
      }
      StringBuilder padded = new StringBuilder();
      for (int n = value.length(); n < length; n++) {
        padded.append('0');
      }
      data.append(padded).append(value);
      i = tagEnd + 2;
    }
    return data.toString();
  }

  private byte[] send(String command) {
    out.println("terminal > " + command);
    byte[] answer = card.processCommandApdu(bytes(command), null);
    if (answer == null) {
      answer = new byte[0];
    }
    String hexAnswer = hex(answer);
    out.println("card     < " + hexAnswer);
    lastStatus = hexAnswer.length() >= 4 ? hexAnswer.substring(hexAnswer.length() - 4) : "";
    if (hexAnswer.length() > 4) {
      parse(hexAnswer.substring(0, hexAnswer.length() - 4));
    }
    return answer;
  }

  private boolean ok(byte[] answer) {
    return "9000".equals(lastStatus);
  }

  // BER-TLV: keeps every primitive value; constructed values are walked into.
  private void parse(String tlv) {
    int i = 0;
    try {
      while (i + 4 <= tlv.length()) {
        int first = Integer.parseInt(tlv.substring(i, i + 2), 16);
        if (first == 0x00 || first == 0xFF) {
          i += 2;
          continue;
        }
        int tagEnd = i + 2;
        if ((first & 0x1F) == 0x1F) {
          while ((Integer.parseInt(tlv.substring(tagEnd, tagEnd + 2), 16) & 0x80) != 0) {
            tagEnd += 2;
          }
          tagEnd += 2;
        }
        String tag = tlv.substring(i, tagEnd);
        int length = Integer.parseInt(tlv.substring(tagEnd, tagEnd + 2), 16);
        int valueStart = tagEnd + 2;
        if (length > 0x80) {
          int count = length & 0x7F;
          length = Integer.parseInt(tlv.substring(valueStart, valueStart + count * 2), 16);
          valueStart += count * 2;
        }
        int valueEnd = Math.min(tlv.length(), valueStart + length * 2);
        String value = tlv.substring(valueStart, valueEnd);
        if ((first & 0x20) != 0) {
          parse(value);
        } else {
          cardData.put(tag, value);
        }
        i = valueEnd;
      }
    } catch (RuntimeException e) {
      out.println("terminal: answer is not BER-TLV");
    }
  }

  private static String len(String hex) {
    return String.format("%02X", hex.length() / 2);
  }

  public static String hex(byte[] bytes) {
    StringBuilder s = new StringBuilder();
    for (byte b : bytes) {
      s.append(String.format("%02X", b));
    }
    return s.toString();
  }

  public static byte[] bytes(String hex) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i + 2 <= hex.length(); i += 2) {
      out.write(Integer.parseInt(hex.substring(i, i + 2), 16));
    }
    return out.toByteArray();
  }

  /** The tags the card gave, for printing. */
  public List<String> summary() {
    List<String> lines = new ArrayList<>();
    cardData.forEach((tag, value) -> lines.add(tag + "=" + value));
    return lines;
  }
}

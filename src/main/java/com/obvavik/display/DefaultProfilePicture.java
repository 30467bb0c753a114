package com.obvavik.display;

import com.obvavik.common.util.MD5;
import com.obvavik.db.model.Member;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.Writer;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * An image generated on the fly based on the user profile.
 */
public class DefaultProfilePicture implements WebImage, Serializable {

  /**
   * For serializing.
   */
  private static final long serialVersionUID = 20201117;

  private final String _initial;
  private final int _hue;

  public DefaultProfilePicture(String initial, int hue) {
    this._initial = initial;
    this._hue = hue;
  }

  /**
   * Creates a new instance for the member matching this name.
   *
   * @param name the member's name.
   *
   * @return the matching profil picture.
   */
  public static DefaultProfilePicture forName(String name) {
    // A null name gives "A" and hue 0.
    String initial = "A";
    if (name != null) {
      int i = name.indexOf(' ');
      if (i != -1) {
        // At most two letters: the first letter or digit before the first space and the first
        // after it, e.g. "jane van dyke" gives "JV".
        initial = toInitial(name.substring(0, i)) + toInitial(name.substring(i + 1));
      } else {
        initial = toInitial(name);
      }
      // no initial found, derive a letter from the length
      if (initial.isEmpty()) {
        // Only symbols or spaces: the letter comes from the length, e.g. a length of 27 gives "B".
        initial = toInitial(name.length());
      }
    }
    // The hue comes from the whole name, not just from the initials.
    int hue = toHue(name);
    return new DefaultProfilePicture(initial, hue);
  }

  /**
   * Creates a new instance for the member with this id.
   *
   * @param id the member id.
   *
   * @return the matching profil picture.
   */
  public static DefaultProfilePicture forMemberId(long id) {
    // Assumes a non-negative id; a negative id would give a character before 'A'.
    char initial = (char)('A' + (int)(id % 26));
    int hue = toHue(id);
    return new DefaultProfilePicture(Character.toString(initial), hue);
  }

  /**
   * Creates a new instance for the specified member.
   *
   * @param member the ObvaVik member.
   *
   * @return the matching profil picture.
   */
  public static DefaultProfilePicture forMember(Member member) {
    // A missing first name or surname contributes no letter; with both missing, the length
    // fallback below counts "null" text from the concatenation.
    String initial = toInitial(member.getFirstName()) + toInitial(member.getSurname());
    // no initial found, derive a letter from the length
    if (initial.isEmpty()) {
      initial = toInitial((member.getFirstName() + member.getSurname()).length());
    }
    int hue = toHue(member.getId());
    return new DefaultProfilePicture(initial, hue);
  }

  @Override
  public String getEtag() {
    // The ETag depends only on the initials and hue, so pictures with the same initials and hue
    // share a tag.
    return "\"" + MD5.hash(this._initial + this._hue).substring(0, 8) + "\"";
  }

  @Override
  public void write(HttpServletRequest req, HttpServletResponse res) throws IOException {
    // Test If-None-Match
    String etag = req.getHeader("If-None-Match");
    if (etag != null && getEtag().equals(etag)) {
      res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      res.setHeader("ETag", getEtag());
      res.setHeader("Cache-Control", "no-cache");
      res.setDateHeader("Date", System.currentTimeMillis());
      return;
    }
    this.write(res);
  }

  @Override
  public void write(HttpServletResponse res) throws IOException {
    res.setContentType("image/svg+xml");
    res.setCharacterEncoding("utf-8");
    res.setHeader("ETag", getEtag());
    res.setHeader("Cache-Control", "no-cache");
    res.setDateHeader("Date", System.currentTimeMillis());
    writeSVGPicture(res.getWriter(), this._initial, this._hue);
  }

  private static void writeSVGPicture(Writer w, String initial, int hue) throws IOException {
    int radius = 80;
    XMLWriter xml = new XMLWriterImpl(w, false);
    xml.openElement("svg");
      xml.attribute("height", 2 * radius +"px");
      xml.attribute("width", 2 * radius +"px");
      xml.attribute("xmlns", "http://www.w3.org/2000/svg");
      xml.attribute("viewBox", "0 0 " + 2 * radius + " " + 2 * radius);
      // The font is read and inlined as base64 on every render; if reading fails, the data URL is
      // empty.
      byte[] font = getResourceBytes("/com/obvavik/display/quicksand-v21-w700.az.woff");
      String base64 = Base64.getEncoder().encodeToString(font);
      xml.openElement("style");
      xml.writeText("@font-face {font-family:'Quicksand';font-style:normal;font-weight:700;src:url(data:text/plain;base64,"+ base64 +") format('woff2'); }");
      xml.closeElement();
      xml.openElement("defs");
        xml.openElement("linearGradient");
        xml.attribute("id", "gradient" + hue);
        xml.attribute("gradientTransform", "rotate(90)");
      xml.writeXML("<stop offset=\"10%\" stop-color=\"hsl("+ hue +", 66%, 55%)\"/>");
      xml.writeXML("<stop offset=\"90%\" stop-color=\"hsl("+ hue +", 66%, 44%)\"/>");
        xml.closeElement();
      xml.closeElement();
      xml.openElement("circle");
        xml.attribute("r",  radius);
        xml.attribute("cy",  radius);
        xml.attribute("cx", radius);
        xml.attribute("fill", "url(#gradient" + hue + ")");
        xml.attribute("pointer-events", "none");
      xml.closeElement();
      xml.openElement("text");
      // Baseline at 42/32 of the radius (105 for radius 80), which centres the capital vertically.
      xml.attribute("y", radius * 42 / 32);
          xml.attribute("x", radius);
          xml.attribute("fill", "white");
          xml.attribute("text-anchor", "middle");
          xml.attribute("font-size", (radius * 0.9) + "px");
          xml.attribute("font-family", "Quicksand, Helvetica");
          xml.attribute("style", "font-weight: 700; text-transform: uppercase; white-space: pre;");
          xml.writeText(initial);
      xml.closeElement();
    xml.closeElement();
    xml.flush();
  }

  private static byte[] getResourceBytes(String filepath) {
    byte[] fontdata;
    // getResourceAsStream returns null if the resource is missing, which would throw here rather
    // than reach the IOException fallback.
    try (InputStream is = DefaultProfilePicture.class.getResourceAsStream(filepath)) {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();

      int nRead;
      byte[] data = new byte[1024];
      while ((nRead = is.read(data, 0, data.length)) != -1) {
        buffer.write(data, 0, nRead);
      }

      buffer.flush();
      fontdata = buffer.toByteArray();
    } catch (IOException ex) {
      return new byte[0];
    }
    return fontdata;
  }

  private static String toInitial(String name) {
    if (name == null || name.isEmpty()) return "";
    for(int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (Character.isLetterOrDigit(c)) {
        return Character.toString(Character.toUpperCase(c));
      }
    }
    return "";
  }

  /**
   * Returns a letter based on the given id.
   *
   * @param id the ID
   *
   * @return a letter (e.g. #27 is B)
   */
  private static String toInitial(long id) {
    return Character.toString((char)('A' + (int)(id % 26)));
  }

  private static int toHue(String name) {
    if (name == null || name.isEmpty()) return 0;
    // get last name
    String lastname = name.substring(name.lastIndexOf(' ')+1).toUpperCase();
    int colorIndex = 0;
    int[] w = {31, 23, 17};
    // Weights the first three letters by 31, 23 and 17, e.g. "DYKE" gives 3*31 + 24*23 + 10*17 =
    // 815, and 815 % 360 is 95.
    for(int i = 0; i < 3 && i < lastname.length(); i++) {
      colorIndex += ((lastname.charAt(i) - 'A')* w[i]);
    }
    return Math.abs(colorIndex % 360);
  }

  /**
   * Returns a hue for a user based on their ID.
   *
   * @param id the member ID
   *
   * @return the hue selected for this member.
   */
  private static int toHue(long id) {
    // For example, id 10 gives 370 % 360 = 10; a negative id gives a negative hue.
    return (int)((id * 37) % 360);
  }

}

/*
 * Lists the supported port kinds. Each kind has a code caption used for lookup and a readable
 * caption for display. value finds a kind by caption, ignoring case, and valuesAsString lists the
 * captions in declaration order.
 */
package de.jallefen.plugins.port;

public enum EPortTypes {
  SERIAL("SERIAL", "Serial Port"),
  UDP_CLIENT("UDP_CLIENT", "UDP Client"),
  UDP_SERVER("UDP_SERVER", "UDP Server"),
  TCP_CLIENT("TCP_CLIENT", "TCP Client"),
  TCP_SERVER("TCP_SERVER", "TCP Server"),
  MQTT_CLIENT("MQTT_CLIENT", "MQTT Client"),
  SSH_CLIENT("SSH_CLIENT", "SSH Client"),
  SSH_PORT_FORWARD("SSH_PORT_FORWARD", "SSH Port Forward"),
  API_D2SPHERE("API_D2SPHERE", "D2Sphere API"),
  ;

  private String mCaption  = "";
  private String mCaption2 = "";

  EPortTypes(String pCaption, String pCaption2)
  {
    mCaption = pCaption;
    mCaption2 = pCaption2;
  }

  public String getCaption()
  {
    return mCaption;
  }

  public String getReadableCaption()
  {
    return mCaption2;
  }

  /**
   * Compares lower-cased captions, so value("tcp_client") returns TCP_CLIENT. It returns null for
   * a null name or for a name that matches no caption.
   */
  public static EPortTypes value(String pName)
  {
    if (pName != null)
    {
      for (EPortTypes tType : values())
      {
        if (tType.getCaption().toLowerCase().equals(pName.toLowerCase()))
          return tType;
      }
    }
    return null;
  }

  /**
   * Returns the code captions, not the readable ones, in declaration order.
   */
  public static String[] valuesAsString()
  {
    String[] tValues = new String[values().length];
    for (int i = 0; i < values().length; i++)
      tValues[i] = values()[i].getCaption();

    return tValues;
  }
}

package de.jallefen.module.deviceserver.resources.data;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.resources.resource.FInvalidResourceException;
import de.jallefen.module.deviceserver.resources.resource.types.EResourceType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Mit einer Instanz dieser Klasse werden komprimierte Daten im Speicher hinterlegt.
 * Alternativ ist natürlich das direkte Hinterlegen der nicht komprimierten Werte
 * möglich.<br>
 * <br>
 * Beispiele für die Nutzung dieser Klasse sind:<br>
 * <ol>
 *   <li>
 *     ist eine komprimierte Datei gegeben, die an einen Empfänger versendet werden soll, kann
 *     mit dem Aufruf von {@link #setData(byte[], boolean)} mit (den komprimierten)
 *     Daten und dem Indikator "komprimiert" gearbeitet werden. Beim Zugriff auf die
 *     unkomprimierten Daten mittels {@link #getPlainData()} wird der Inhalt der komprimierten
 *     Liste dekomprimiert.
 *   </li>
 *   <li>
 *     enthält die Liste unkomprimierte Daten, wird sie beim Zugriff
 *     auf die komprimierten Daten über {@link #getPackedData()} komprimiert.
 *   </li>
 * </ol>
 * Die Daten werden mit GZIP komprimiert bzw. dekomprimiert.
 * <br>
 */
public class FResourceData {

   /**
    * Logger für das Loggen interner Fehler und Meldungen.
    */
   private FLogger mLogger = FLoggerFactory.getLogger(FResourceData.class);

   /**
    * Der Ressourcentyp als Numerierung.
    */
   private EResourceType mResourceType;

   /**
    * Speichert nach Aufruf von {@link #setData(byte[], boolean)} die
    * Anzahl der 64K-Sektoren der unkomprimierten Daten
    */
   private int mPlainSectors;

   /**
    * Speichert nach Aufruf von {@link #setData(byte[], boolean)} die
    * Anzahl der 64K-Sektoren der komprimierten Daten
    */
   private int mPackedSectors;

   /**
    * Enthält nach Aufruf von {@link #setData(byte[], boolean)} die Anzahl der Bytes zum Speichern der
    * unkomprimierten Daten.
    */
   private int mPlainLength;

   /**
    * Enthält nach Aufruf von {@link #setData(byte[], boolean)} die Anzahl der Bytes zum Speichern der
    * komprimierten Daten.
    */
   private int mPackedLength;

   /**
    * Enthält die Daten, die <b>nicht</b> komprimiert sind - sie werden bei komprimiert
    * übergebenen Daten erst beim Zugriff über {@link #getPlainData()} erzeugt.
    */
   private byte[] mPlainData;

   /**
    * Enthält die Daten, die komprimiert sind - sie werden bei unkomprimiert
    * übergebenen Daten erst beim Zugriff über {@link #getPackedData()} erzeugt.
    */
   private byte[] mPackedData;

   /**
    * Speichert nach Aufruf von {@link #setData(byte[], boolean)} die Art der übergebenen Daten:
    * Ist das Flag gesetzt, sind es komprimierte Daten, anderenfalls hinterlegte Rohdaten.
    */
   private boolean mIsPacked = false;

   /**
    * Konstruktur, setzt alles wieder auf Anfangswerte.
    */
   public FResourceData() {
      // mIsPacked stays false and mResourceType stays null here. setData and setResourceType must
      // be called before the getters or computePacketCount give usable results.
      this.mPlainSectors = 0;
      this.mPlainLength = 0;
      this.mPlainData = null;

      this.mPackedSectors = 0;
      this.mPackedLength = 0;
      this.mPackedData = null;
   }

   /**
    * Speichert den Inhalt der übergebenen Daten und setzt einen Indikator dafür, ob es sich bei den
    * übergebenen Daten um komprimierte oder unkomprimierte Rohdaten handelt.<br>
    * <br>
    * Je nach Flag werden die Daten entpackt bzw. gepackt, um Sektorenanzahl und Länge
    * beider Formen zu berechnen.
    *
    * @param pData die Daten, die zu bearbeiten sind
    * @param pPacked <i>true</i>, wenn es sich um komprimierte Daten handelt,
    *  anderenfalls <i>false</i>
    * @throws FInvalidResourceException wird geworfen, wenn keine Daten übergeben werden oder
    *  das Packen bzw. Entpacken fehlschlägt
    */
   public void setData(byte[] pData, boolean pPacked) throws FInvalidResourceException {

      // Prüfen, ob Daten übergeben wurden
      if (pData == null) {
         throw new FInvalidResourceException("The given data chunk is NULL.");
      }

      // Wichtigen Zustandsindikator setzen (für Hilfe getter).
      this.mIsPacked = pPacked;

      // Both lengths and sector counts are derived eagerly, which costs one full pack or unpack.
      // The converted bytes are dropped and rebuilt lazily by the getters.
      if (pPacked) {

         // Datenliste in mPackedData speichern und alles weitere entsprechend berechnen.
         this.mPackedData = pData;
         // Clearing the other form makes its getter rebuild it from the new data instead of
         // returning a stale copy.
         this.mPlainData = null;

         this.mPackedLength = pData.length;
         // Ceiling division by 64K. 65536 bytes give ((65535 >> 16) + 1) = 1 sector, 65537 bytes
         // give 2, and 0 bytes give ((-1 >> 16) + 1) = 0.
         this.mPackedSectors = ((this.mPackedLength - 1) >> 16) + 1;

         // Länge der entpackten Daten ermitteln
         byte[] tBytes = computePlainData(pData);

         this.mPlainLength = tBytes.length;
         this.mPlainSectors = ((this.mPlainLength - 1) >> 16) + 1;

      } else {

         // Speichere Datenliste in mPlainData und berechne alles entsprechend
         this.mPlainData = pData;
         this.mPackedData = null;

         this.mPlainLength = pData.length;
         this.mPlainSectors = ((this.mPlainLength - 1) >> 16) + 1;

         // Länge der gepackten Daten ermitteln
         byte[] tBytes = computePackedData(pData);
   
         this.mPackedLength = tBytes.length;
         this.mPackedSectors = ((this.mPackedLength - 1) >> 16) + 1;
      }
   }

   /**
    * Gibt die gepackten Daten zurück.<br>
    * Es ist dabei egal, ob die Daten zuvor über {@link #setData(byte[], boolean)} gepackte Daten
    * waren oder Rohdaten.
    *
    * @return die gepackten Daten
    * @throws FInvalidResourceException wird geworfen, wenn das Packen der Daten fehlschlägt
    */
   public byte[] getPackedData() throws FInvalidResourceException {
      // Raw data is packed on first access and cached. Data handed in packed is returned as given.
      if (this.mIsPacked == false && this.mPackedData == null) {
         this.mPackedData = computePackedData(this.mPlainData);
      }

      return this.mPackedData;
   }

   /**
    * Gibt die (ungepackten) Daten bzw. die Daten im Rohformat zurück.<br>
    * Es ist dabei egal, ob die Daten zuvor über {@link #setData(byte[], boolean)} gepackte Daten
    * waren oder Rohdaten.<br>
    * <br>
    *
    * @return die Rohdaten
    * @throws FInvalidResourceException wird geworfen, wenn das Entpacken der Daten fehlschlägt
    */
   public byte[] getPlainData() throws FInvalidResourceException {
      // Packed data is unpacked on first access and cached. Data handed in raw is returned as
      // given.
      if (this.mIsPacked && this.mPlainData == null) {
         this.mPlainData = computePlainData(this.mPackedData);
      }

      return this.mPlainData;
   }

   /**
    * Gibt die Anzahl der Sektoren der unkomprimierten Daten zurück.
    *
    * @return die Anzahl der Sektoren der unkomprimierten Daten
    */
   public int getPlainSectors() {
      return this.mPlainSectors;
   }

   /**
    * Gibt die Anzahl der gepackten Sektoren zurück.
    *
    * @return die Anzahl der gepackten Sektoren
    */
   public int getPackedSectors() {
      return this.mPackedSectors;
   }

   /**
    * Liefert die Länge der komprimierten Daten.
    *
    * @return die Anzahl der Bytes der komprimierten Daten
    */
   public int getPackedLength() {
      return this.mPackedLength;
   }

   /**
    * Liefert die Länge der unkomprimierten Daten.
    *
    * @return die Anzahl der Bytes der unkomprimierten Daten
    */
   public int getPlainLength() {
      return this.mPlainLength;
   }

   /**
    * Liefert über die interne Variable mIsPacked, ob die Daten komprimiert übergeben wurden.
    *
    * @return der Indikator dafür, ob die hinterlegten Daten komprimiert oder unkomprimiert sind:
    *  <i>true</i> - die Daten liegen komprimiert vor, <i>false</i> - die Daten sind nicht komprimiert
    */
   public final synchronized boolean isPacked() {
      return this.mIsPacked;
   }

   /**
    * Gibt den Ressourcentyp als Numerierung zurück.
    *
    * @return der Ressourcentyp
    * @see EResourceType
    */
   public final synchronized EResourceType getResourceType() {
      return this.mResourceType;
   }

   /**
    * Setzt den Ressourcentyp.
    *
    * @param pResourceType der ResourcenTyp
    * @see EResourceType
    */
   public final synchronized void setResourceType(EResourceType pResourceType) {
      this.mResourceType = pResourceType;
   }

   /**
    * Packt eine übergebene Liste von Daten zu gepackten/komprimierten Daten und gibt diese zurück.<br>
    *
    * @param pPlainData die unkomprimierten Daten, die als Byte-Array vorliegen müssen
    * @return die komprimierte Liste
    * @throws FInvalidResourceException wird geworfen, wenn Fehler beim Komprimieren der Daten
    *  aufgetreten sind
    */
   private byte[] computePackedData(byte[] pPlainData)
      throws FInvalidResourceException {

      GZIPOutputStream tZOut = null;
      ByteArrayOutputStream tBOut = null;

      try {

         // The plain length is only the initial capacity. The buffer grows if the packed form is
         // larger.
         tBOut = new ByteArrayOutputStream(pPlainData.length);
         tZOut = new GZIPOutputStream(tBOut);

         tZOut.write(pPlainData);

         // Closing the GZIP stream writes its trailer. Reading the buffer before this would give
         // an incomplete archive.
         closeOutputStream(tZOut);

         byte[] tBytes = tBOut.toByteArray();
         closeOutputStream(tBOut);

         return tBytes;

      } catch (IOException e) {
         // Close errors are only logged, so the IOException that gets wrapped is the one from
         // writing.
         closeOutputStream(tZOut);
         closeOutputStream(tBOut);

         throw new FInvalidResourceException("Error while packing raw data.", e);
      }
   }

   /**
    * Dekomprimiert eine übergebene Liste von gepackten Daten und liefert die unkomprimierten
    * Daten zurück.<br>
    *
    * @param pPackedData die komprimierten Daten als Byte-Array
    * @return die ursprünglichen Rohdaten
    * @throws FInvalidResourceException wenn beim Entpacken ein Fehler auftritt
    */
   private byte[] computePlainData(byte[] pPackedData)
      throws FInvalidResourceException {

      GZIPInputStream tZIn = null;
      ByteArrayInputStream tBIn = null;

      try {

         tBIn = new ByteArrayInputStream(pPackedData);
         // First pass: skip decompresses and counts bytes without storing them. The cap at
         // Integer.MAX_VALUE keeps the count within int range for the cast.
         tZIn = new GZIPInputStream(tBIn);

         // Ermittle mittels skip die Datenlänge
         int tLen = (int)tZIn.skip((long)Integer.MAX_VALUE);

         // Erzeuge durch die ermittelte Länge einen entsprechend großen Puffer
         closeInputStream(tZIn);
         closeInputStream(tBIn);
         byte[] tBytes = new byte[tLen];

         // Lese die Daten nun in den erzeugten Puffer ein.
         tBIn = new ByteArrayInputStream(pPackedData);
         // skip has used up the first stream, so a new one over the same bytes fills the
         // exact-size buffer.
         tZIn = new GZIPInputStream(tBIn);
         int tOffset = 0;
         int tRead;
         // read may return fewer bytes than asked for. The loop runs until the buffer is full or
         // the stream ends (read returns -1).
         while (tOffset < tLen && (tRead = tZIn.read(tBytes, tOffset, tLen - tOffset)) > 0) {
            tOffset += tRead;
         }

         closeInputStream(tZIn);
         closeInputStream(tBIn);

         return tBytes;

      } catch (IOException e) {
         closeInputStream(tZIn);
         closeInputStream(tBIn);

         throw new FInvalidResourceException("Error while unpacking raw data.", e);
      }
   }

   /**
    * Schließt den übergebenen Outputstream. Tritt ein Fehler auf, wird dieser geloggt.
    *
    * @param pStream der zu schließende {@link OutputStream}
    */
   private void closeOutputStream(OutputStream pStream) {
      if (pStream != null) {
         try {
            // Errors are logged, not thrown, so callers go on after a failed close.
            pStream.flush();
            pStream.close();

         } catch(IOException e) {
            this.mLogger.error("Error occured while closing a stream.", e);
         }
      }
   }

   /**
    * Schließt den übergebenen Inputstream. Tritt ein Fehler auf, wird dieser geloggt.
    *
    * @param pStream der zu schließende {@link InputStream}
    */
   private void closeInputStream(InputStream pStream) {
      if (pStream != null) {
         try {
            pStream.close();

         } catch(IOException e) {
            this.mLogger.error("Error occured while closing a stream.", e);
         }
      }
   }

   /**
    * Berechnet die Anzahl der Pakete mit einer bestimmten Größe.<br>
    *
    * @param pPacketSize die Paketgröße
    * @return die Anzahl der Pakete, in die die Daten zerlegt werden
    * @throws Exception falls die Paketgröße 0 ist oder einen 64K-Sektor übersteigt
    */
   public int computePacketCount(int pPacketSize) throws Exception {

      // A packet may not exceed one sector, because packets never span a sector boundary.
      // getResourceType() must be set: AGPS counts the plain length, every other type counts the
      // packed length.
      if (pPacketSize == 0) {
         throw new Exception("Invalid size! Size must be greater than 0.");

      } else if (pPacketSize > 0x10000) {
         throw new Exception("Invalid size! Size exceeds maximum size of a 64K sector.");
      }

      // Hole Länge der zu versendenden Daten - nutze die Länge der gepackten oder
      // nicht gepackten Daten, je nach Einstellung der Ressource
      int tSize = (getResourceType().isPackedTransfer()) ? getPackedLength() : getPlainLength();

      // Berechne zunächst die maximale Anzahl von Paketen pro Sektor
      int tMaxPacketsPerSector = (0x10000 % pPacketSize == 0) ?
         (0x10000 / pPacketSize) : (0x10000 / pPacketSize + 1);

      // Berechne die Größe des letzten, unvollständigen Sektors ...
      int tLastSectorSize = tSize - 0x10000 * (tSize / 0x10000);
      // For a packet size of 1000, one sector holds 66 packets, the last carrying 536 bytes. For
      // 70000 bytes there is 1 full sector plus 4464 bytes, so 66 + 5 = 71 packets.
      if (tLastSectorSize == 0) {

         // Alle zur Übertragung gelangenden Daten befinden sich in kompletten Sektoren, daher
         // ist die Länge des letzten Sektors 0 - berechne also nur die Anzahl der Pakete, indem
         // die Anzahl der Sektoren mit der Anzahl der Pakete pro Sektor multipliziert wird.
         return tMaxPacketsPerSector * (tSize / 0x10000);
      } else {

         // Es existieren nur (tSize / 0x10000) komplette Sektoren, der letzte Sektor hat
         // eine abweichende Länge.
         // Berechne nun, wieviele Pakete im letzten Sektor enthalten sind und addiere diese
         // zur Paketanzahl aller kompletten Sektoren.
         return tMaxPacketsPerSector * (tSize / 0x10000) + ((tLastSectorSize % pPacketSize == 0) ?
            (tLastSectorSize / pPacketSize) : (tLastSectorSize / pPacketSize + 1));
      }
   }
}

package de.jallefen.module.deviceserver.history.validator;

import de.jallefen.module.deviceserver.dao.IHistoryDao;
import de.jallefen.module.deviceserver.transmission.extended.FHistoryTransmissionPart;
import de.jallefen.spring.beans.BeanFactorySingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Validiert optional eine Liste von GPS-Positionsmeldungen.<br>
 * <br>
 * Als Eingabe wird eine Liste von {@link FHistoryTransmissionPart}-Instanzen erwartet, die
 * eine Historie von Positionsmeldungen zu einer bestimmten IMEI-Nummer darstellen.<br>
 * <br>
 * Die IMEI-Nummer selbst wird nicht analysiert. Basis für die Prüfung ist der Unix-Timestamp
 * der Positionsmeldung, der innerhalb eines bestimmten Zeitfensters gesucht wird, um zu prüfen,
 * ob der Datensatz bereits eingelesen wurde.<br>
 * Befindet sich kein Positionsdatensatz zum gesuchten Timestamp in der Datenbank, wird das
 * {@link FHistoryTransmissionPart}-Objekt zurückgegeben, um damit weiter zu arbeiten.<br>
 * Falls bereits entsprechende Timestamps vorhanden sind, werden sie nicht zurückgegeben - somit
 * wird die Meldung weder speichoert noch weiter verarbeitet.<br> 
 * <br>
 *
 */ 
public class FHistoryMessageValidator   {

   /**
    * Speichert den internen Reverenz auf das {@link IHistoryDao}-Objekt.
    */
   private IHistoryDao mHistoryDao = null;

   /**
    * Konstruktor. Es wird der Zugriff auf das {@link IHistoryDao}-Objekt über den
    * {@link BeanFactorySingleton} hergestellt und gespeichert.<br>
    * <br>
    */
   public FHistoryMessageValidator() {
      super();
     
      this.mHistoryDao = BeanFactorySingleton.getInstance().getBean(IHistoryDao.class);
   }
   
   
   /**
    * Validiert eine Liste von Positionsdatensätzen und gibt eine Liste mit den gültigen
    * Positionsdatensätzen zurück. Datensätze, die noch nicht eingelesen wurden, bleiben
    * in der zurückgegebenen Liste.<br>
    * <br>
    * Als Eingabe wird eine Liste von {@link FHistoryTransmissionPart}-Instanzen erwartet, die
    * eine Historie von Positionsmeldungen zu einer bestimmten IMEI-Nummer darstellen.<br>
    * <br>
    * Die IMEI-Nummer selbst wird nicht analysiert. Basis für die Prüfung ist der Unix-Timestamp
    * der Positionsmeldung, der innerhalb eines bestimmten Zeitfensters gesucht wird, um zu prüfen,
    * ob der Datensatz bereits eingelesen wurde. Geprüft werden nur Meldungen mit GPS-Fix.<br>
    * Befindet sich kein Positionsdatensatz zum gesuchten Timestamp in der Datenbank, bleibt er
    * in der zurückgegebenen Liste.<br>
    * Falls bereits entsprechende Timestamps vorhanden sind, werden sie nicht zurückgegeben - somit
    * wird die Meldung weder speichoert noch weiter verarbeitet.<br> 
    * <br>
    * @param pHistoryParts die Liste mit den Positionsmeldungen, die abgespeichert werden sollen
    * @return die Liste mit den gültigen Positionsmeldungen
    */
   public List<FHistoryTransmissionPart> validateHistoryParts(List<FHistoryTransmissionPart> pHistoryParts) {

      // Prüfung der Parameter
      if(pHistoryParts.isEmpty() == true) {
         // An empty input is returned as the same list instance, not as a copy. A null list throws
         // a NullPointerException here.
         return pHistoryParts;
      }

      List<FHistoryTransmissionPart> tRemainingHistoryParts = new ArrayList<>();
      // The map is keyed by GPS timestamp, so parts with the same timestamp collapse to the last
      // one put. For example, fixed parts at timestamps 100, 100 and 200 leave two entries.
      Map<Long, FHistoryTransmissionPart> tPartsToCheck = new HashMap<>();
      for(FHistoryTransmissionPart tHistoryPart : pHistoryParts) {
         // Parts without GPS data or without a fix skip the duplicate check and are always
         // returned.
         if(tHistoryPart.getGps() != null && tHistoryPart.getGps().isFix()) {
            tPartsToCheck.put(tHistoryPart.getGps().getGpsTimestamp(), tHistoryPart);
         } else {
            tRemainingHistoryParts.add(tHistoryPart);
         }
      }
      
      // Falls keine Meldungen mit GPS-Fix zu prüfen sind ...
      if(tPartsToCheck.isEmpty() == true) {
         return tRemainingHistoryParts;
      }

      // Bereinigen der Liste um die schon vorhandenen Timestamps ...
      long tImei = pHistoryParts.get(0).getImei();
      // The IMEI of the first part is used for every entry, so all parts must belong to one
      // device. Only entries still in the map after this call reach the result, so stored
      // timestamps have to be removed from the passed map in place.
      this.mHistoryDao.checkHistoryParts(tImei, tPartsToCheck);
      
      // Unchecked parts come first, followed by the checked ones in HashMap order. The input order
      // is not kept.
      tRemainingHistoryParts.addAll(tPartsToCheck.values());
      
      // Rückgabe der bereinigten Liste
      return tRemainingHistoryParts;
   }   
}

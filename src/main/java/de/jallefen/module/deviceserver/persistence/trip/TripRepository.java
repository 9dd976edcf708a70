package de.jallefen.module.deviceserver.persistence.trip;

import java.time.Instant;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Spring Data JPA Repository für Zugriff auf Trips.<br>
 * <br>
 *
 */
@Repository
public interface TripRepository
   extends JpaRepository<TripEntity, Long> {
   
   /**
    * Ermittelt den letzten Trip einer IMEI.<br>
    * <br>
    * @param pImei IMEI-Nummer
    * @return {@link Optional} mit {@link TripEntity}-Objekt (kann nicht vorhanden sein)
    */
   Optional<TripEntity> findFirstByImeiOrderByStartTimeDesc(Long pImei);
   
   /**
    * Ermittelt den letzten Trip einer IMEI, dessen Startzeit
    * kleiner oder gleich dem übergebenen Zeitstempel ist.<br>
    * <br>
    * @param pImei IMEI-Nummer
    * @param pStartTime Startzeitstempel
    * @return {@link Optional} mit {@link TripEntity}-Objekt (kann nicht vorhanden sein)
    */
   Optional<TripEntity> findFirstByImeiAndStartTimeLessThanEqualOrderByStartTimeDesc(Long pImei, Instant pStartTime);
   
   /**
    * Ermittelt einen Trip einer IMEI, dessen Startzeit mit der Zeit
    * übereinstimmt.<br>
    * <br>
    * @param pImei IMEI-Nummer
    * @param pStartTime Startzeitstempel
    * @return {@link Optional} mit {@link TripEntity}-Objekt (kann nicht vorhanden sein)
    */
   Optional<TripEntity> findByImeiAndStartTime(Long pImei, Instant pStartTime);
   
   /**
    * Ermittelt einen Trip einer IMEI, dessen Endzeit mit der Zeit
    * übereinstimmt.<br>
    * <br>
    * @param pImei IMEI-Nummer
    * @param pEndTime Endzeitstempel
    * @return {@link Optional} mit {@link TripEntity}-Objekt (kann nicht vorhanden sein)
    */
   Optional<TripEntity> findByImeiAndEndTime(Long pImei, Instant pEndTime);
}

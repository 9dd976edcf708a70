package de.jallefen.module.deviceserver.persistence.trip;

import de.jallefen.module.deviceserver.domain.trip.Trip;
import de.jallefen.module.deviceserver.persistence.DurationConverter;
import de.jallefen.module.deviceserver.persistence.InstantConverter;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * Entität für einen Trip über das ORM. Die Entität ist im Einzelnen:
 * <ul>
 *   <li>Startzeit</li>
 *   <li>Endzeit</li>
 * </ul>
 *
 */
@Entity(name = "trips")
public class TripEntity implements Serializable, Trip {
   
   /** Serial Version UID */
   private static final long serialVersionUID = -2487082253072760833L;

   /** Primärschlüssel */
   @Id
   @GeneratedValue(strategy = GenerationType.IDENTITY)
   @Column(name = "tripid")
   private Long tripId;
   
   /** IMEI des zugehörigen Geräts */
   private Long imei;
   
   /** Name des Trips */
   private String name;
   
   /** Startzeit in UTC */
   @Column(name = "starttime")
   @Convert(converter = InstantConverter.class)
   private Instant startTime;
   
   /** Endzeit in UTC */
   @Column(name = "endtime")
   @Convert(converter = InstantConverter.class)
   private Instant endTime;
      
   /** Dauer */
   @Convert(converter = DurationConverter.class)
   private Duration duration;
   
   /** Strecke */
   private Double distance;
   
   /** max. Geschwindigkeit */
   @Column(name = "maxspeed")
   private Double maxSpeed;
   
   /** Höhenmeter */
   private Integer climb;
   
   /** Flag für geänderte Werte */
   private boolean dirty;
   
   /** Sind alle Werte komplett? */
   private boolean complete;
   
   /**
    * Konstruktor.<br>
    * <br>
    * @param pTrip der Trip, dessen Werte übernommen werden
    */
   public TripEntity (Trip pTrip) {

      // Übernehme IDs
      this.tripId = pTrip.getTripId();
      
      // Übernehme Name
      this.name = pTrip.getName();
      
      // Werte Zeit-Variablen über
      this.startTime = pTrip.getStartTime();
      // startTime and endTime must both be assigned before the next line, because
      // calculateDuration reads these fields and not the source trip.
      this.endTime = pTrip.getEndTime();
      // A missing duration is derived from the times. For example, a start of 10:00:00 and an end
      // of 10:45:30 give PT45M30S. If either time is null, the duration stays null.
      this.duration = (pTrip.getDuration() != null) ? pTrip.getDuration() : calculateDuration();
      
      // Übernehme Strecke, Max-Geschwindigkeit und Höhenmeter
      this.distance = pTrip.getDistance();
      this.maxSpeed = pTrip.getMaxSpeed();
      this.climb = pTrip.getClimb();
      
      // dirty and complete are copied unchanged. imei is not taken from the source and stays null
      // until setImei is called.
      this.dirty = pTrip.isDirty();
      this.complete = pTrip.isComplete();
      
   }
   
   /**
    * Berechnet die Zeitdauer des Trips und speichert das Ergebnis in {@link #duration}.<br>
    * <br>
    */
   public void updateDuration() {
      // This overwrites any stored duration, with null if either time is missing.
      this.duration = calculateDuration();
   }
   
   /**
    * Berechnet die Zeitdauer des Trips.<br>
    * <br>
    * @return {@link Duration} oder null
    */
   private Duration calculateDuration() {
      // Duration.between is negative when the end lies before the start. For example, an end five
      // minutes before the start gives -PT5M.
      if (this.startTime != null && this.endTime != null)
         return Duration.between(this.startTime, this.endTime);
      else
         return null;
   }

   /**
    * Ermittelt die Device-ID (IMEI) des Trips.<br>
    * <br>
    * @return IMEI des Geräts als String
    */
   @Override
   public String getDeviceId() {
      // String.valueOf on a null Long returns the text "null", so an entity without IMEI reports
      // "null" rather than null.
      return String.valueOf(this.imei);
   }
   
   /* (non-Javadoc)
    * @see de.jallefen.module.deviceserver.domain.trip.Trip#getTripId()
    */
   @Override
   public Long getTripId() {
      return tripId;
   }

   public Long getImei() {
      return imei;
   }
   
   /* (non-Javadoc)
    * @see de.jallefen.module.deviceserver.domain.trip.Trip#getName()
    */
   @Override
   public String getName() {
      return name;
   }
   
   /* (non-Javadoc)
    * @see de.jallefen.module.deviceserver.domain.trip.Trip#getStartTime()
    */
   @Override
   public Instant getStartTime() {
      return startTime;
   }
     
   /* (non-Javadoc)
    * @see de.jallefen.module.deviceserver.domain.trip.Trip#getEndTime()
    */
   @Override
   public Instant getEndTime() {
      return endTime;
   }

   /* (non-Javadoc)
    * @see de.jallefen.module.deviceserver.domain.trip.Trip#getDuration()
    */
   @Override
   public Duration getDuration() {
      return duration;
   }

   /* (non-Javadoc)
    * @see de.jallefen.module.deviceserver.domain.trip.Trip#getDistance()
    */
   @Override
   public Double getDistance() {
      return distance;
   }

   /* (non-Javadoc)
    * @see de.jallefen.module.deviceserver.domain.trip.Trip#getMaxSpeed()
    */
   @Override
   public Double getMaxSpeed() {
      return maxSpeed;
   }

   /* (non-Javadoc)
    * @see de.jallefen.module.deviceserver.domain.trip.Trip#getClimb()
    */
   @Override
   public Integer getClimb() {
      return climb;
   }

   /* (non-Javadoc)
    * @see de.jallefen.module.deviceserver.domain.trip.Trip#isDirty()
    */
   @Override
   public boolean isDirty() {
      return dirty;
   }

   /* (non-Javadoc)
    * @see de.jallefen.module.deviceserver.domain.trip.Trip#isComplete()
    */
   @Override
   public boolean isComplete() {
      return complete;
   }

   public void setTripId(Long pTripId) {
      this.tripId = pTripId;
   }

   public void setImei(Long pImei) {
      this.imei = pImei;
   }

   public void setName(String pName) {
      this.name = pName;
   }
   
   /**
    * The setters never recompute the duration, so call updateDuration after changing the start or
    * end time.
    */
   public void setStartTime(Instant pStartTime) {
      this.startTime = pStartTime;
   }

   public void setEndTime(Instant pEndTime) {
      this.endTime = pEndTime;
   }

   public void setDuration(Duration pDuration) {
      this.duration = pDuration;
   }

   public void setDistance(Double pDistance) {
      this.distance = pDistance;
   }

   public void setMaxSpeed(Double pMaxSpeed) {
      this.maxSpeed = pMaxSpeed;
   }

   public void setClimb(Integer pClimb) {
      this.climb = pClimb;
   }

   public void setDirty(boolean pDirty) {
      this.dirty = pDirty;
   }

   public void setComplete(boolean pComplete) {
      this.complete = pComplete;
   }
   
   /**
    * Leerer Konstruktur für JavaBeans und JPA.<br>
    */
   public TripEntity() {
      // All fields start as null or false here, and JPA fills them after construction.
      super();
   }
}

package de.jallefen.module.deviceserver.job;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.job.delayed.EDelayedJobContext;
import de.jallefen.module.deviceserver.job.delayed.IDelayedJob;
import de.jallefen.module.deviceserver.job.fixed.FFixedJob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

/**
 * Der Job Manager ist eine Singleton-Implementation, verwaltet alle feste (FFixedJob) und
 * kontextabhängigen (DelayedJob) Aufgaben.<br>
 * <br>
 * Periodisch wiederkehrende Aufgaben werden über die Timer-Instanz {@link #mTimer} mit
 * festen Zeitabständen aktiviert.
 * <br>
 */
public class FJobManager implements BeanFactoryAware {

  /**
   * Reverenz auf einen Logger zum Loggen von Nachrichten und Fehler.
   */
  private FLogger mLogger = FLoggerFactory.getLogger(getClass());

  /**
   * Reverenz auf eine Bean-Factory, mit deren Hilfe die {@link IDelayedJob}-Beans
   * geprüft und geladen werden.<br>
   */
  private BeanFactory mBeanFactory = null;

  /**
   * Singleton-Instanz des Job-Managers.<br>
   */
  private static volatile FJobManager sInstance = null;

  /**
   * Instanz des Timer-Objektes, mit dem die zeitliche Verwaltung der Hintergrundj-Jobs
   * gestartet wird.
   */
  private Timer mTimer = null;

  /**
   * Liste der Instanzen, deren interne Aufgaben in periodischen Intervallen aufgerufen werden
   * müssen.
   */
  private List<FFixedJob> mFixedJobs = null;

  /**
   * Map mit allen Jobs, die in einem bestimmten Kontext ausgeführt werden sollen.<br>
   * Über den Kontext können Jobs ermittelt werden, die auszuführen sind - siehe die Enumeration
   * {@link EDelayedJobContext} für weitere Informationen.
   */
  private Map<EDelayedJobContext, List<String>> mDelayedJobs = null;

  
  /**
   * Singleton-Getter. Erzeugt die Singleton-Instanz für den Job Manager.<br>
   * <br>
   */
  public static final FJobManager getInstance() {
    // This is double-checked locking. The volatile field makes the assigned reference visible to
    // threads that skip the lock.
    if (sInstance == null) {
      synchronized (FJobManager.class) {
        if (sInstance == null) {
          sInstance = new FJobManager();
        }
      }
    }
    return sInstance;
  }

  /**
   * Konstruktor: Erzeugt ein Objekt vom Typ {@link Timer} (derzeit nur für {@link FFixedJob}-Abläufe)
   * und initialisiert die Liste der Aufgaben, die zeitlich periodisch starten.<br>
   * <br>
   */
  private FJobManager() {

    mLogger.trace("creating delayed job manager ...");

    sInstance = this;

    mLogger.trace("\tcreating timer");
    // A Timer runs all its tasks on one background thread, so a slow fixed job delays the others.
    // That thread keeps running until the timer is cancelled.
    mTimer = new Timer();
    mFixedJobs = new ArrayList<>();
    mDelayedJobs = new HashMap<>();
  }

  /**
   * Beendet den Timer, der für periodische Zeitjobs genutzt wird, und bereinigt ihn
   * anschließend mit {@link Timer#purge()}.<br>
   * <br>
   */
  public synchronized void shutdown() {
    mLogger.trace("job manager shutdown in progress ...");
    mLogger.trace("\tstopping timer tasks");
    // After cancel the timer accepts no more tasks, so addFixedJob after shutdown throws an
    // IllegalStateException.
    mTimer.cancel();
    mTimer.purge();
  }

  /**
   * Setzt eine zeitgesteuerte Aufgabe auf. Ist kein gültiges Objekt
   * übergeben oder ist es bereits in der Liste, wird die Aufgabe ignoriert und ein Fehler
   * geloggt. Ansonsten wird das Objekt in die Liste eingetragen.<br>
   * Anschließend wird die übergebene Instanz dem {@link #mTimer}-Objekt übergeben und gestartet.
   *
   * @param pFixedJob die {@link FFixedJob}-Instanz, die beim Aufruf mit den gesetzten
   * Parametern ausgeführt werden soll
   */
  public synchronized void addFixedJob(FFixedJob pFixedJob) {

    if (pFixedJob == null) {
      mLogger.error("job must be specified");
      return;

    } else if (this.mFixedJobs.contains(pFixedJob)) {
      // A TimerTask can be scheduled only once, and scheduling the same instance again would
      // throw. The contains check prevents that and compares with equals.
      mLogger.error("job already added");
      return;
    }

    this.mFixedJobs.add(pFixedJob);
    // The interval is both the first delay and the period, in milliseconds. For example, 60000
    // first runs after one minute and then every minute. At fixed rate, runs missed during a delay
    // are caught up in quick succession.
    this.mTimer.scheduleAtFixedRate(
        pFixedJob,
        pFixedJob.getInterval(),
        pFixedJob.getInterval());
  }

  /**
   * Setzt eine Bean als Job-Bean für einen bestimmten Kontext fest.<br>
   * <br>
   * @param pContext der Kontext, in dem der Job ausgeführt werden soll
   * @param pDelayedJobBean der Name der Bean, die den Job implementiert
   */
  public synchronized void addDelayedJob(EDelayedJobContext pContext, String pDelayedJobBean) {

    // Prüfung der Parameter - beide werden für die erfolgreiche Eintragung benötigt.
    if (pContext == null) {
      mLogger.error("context must be specified");
      return;

    } else if (pDelayedJobBean == null) {
      mLogger.error("job bean must be specified");
      return;
    }

    // Suche eine vorhandene Voreintragung unter dem Context ...
    List<String> tDelayedJobs = this.mDelayedJobs.get(pContext);
    if (tDelayedJobs == null) {
      // Falls keine Job-Liste mit diesem Context verknüft ist - erzeugen und eintragen
      tDelayedJobs = new ArrayList<>();
      // The list is registered before the bean checks, so a rejected name can leave an empty list
      // under the context. notifyOnDeviceConnect treats that like no entry.
      this.mDelayedJobs.put(pContext, tDelayedJobs);
    }

    // Anschließend prüfen, ob unter diesem Beannamen ein Job existiert ...
    if (this.mBeanFactory.containsBean(pDelayedJobBean) == false) {
      // This requires setBeanFactory to have run first, otherwise mBeanFactory is null here.
      mLogger.error("job bean {} not found.", pDelayedJobBean);
      return;
    }

    // Prüfe, ob die Bean von einem entsprechenden Job-Interface erbt ...
    if (IDelayedJob.class.isInstance(this.mBeanFactory.getBean(pDelayedJobBean)) == false) {
      // The type check calls getBean, which can create the bean instance just to inspect it.
      mLogger.error("job bean {} must implement interface IDelayedJob.", pDelayedJobBean);
      return;
    }

    // Alles ist in Ordnung - dem Job-Kontext den Job zuordnen
    tDelayedJobs.add(pDelayedJobBean);
    // Names are not deduplicated, so a name added twice runs twice per event.
    mLogger.debug("add job {} to context {}", pDelayedJobBean, pContext);
  }

  /**
   * Fügt eine Liste von {@link IDelayedJob}-Objekten hinzu, die alle mit dem gleichen Kontext
   * ({@link EDelayedJobContext}) aufgerufen werden sollen.<br>
   * <br>
   * @param pContext der Kontext, in dem die Jobs ausgeführt werden
   * @param pDelayedJobBeans die Namen der Beans, die die Jobs implementieren
   */
  public synchronized void addDelayedJobs(EDelayedJobContext pContext, List<String> pDelayedJobBeans) {
    // A null list throws here. Each name is checked on its own, so invalid names are skipped while
    // valid ones are still added.
    for (String tDelayedJobBean : pDelayedJobBeans) {
      this.addDelayedJob(pContext, tDelayedJobBean);
    }
  }

  /**
   * Benachrichtigt alle Job-Worker, die mit dem Kontext {@link EDelayedJobContext#CONNECT}
   * assoziiert sind, dass ein Gerät sich mit dem Server verbunden hat.<br>
   * <br>
   * @param pImei die IMEI-Nummer des Geräts
   */
  public void notifyOnDeviceConnect(long pImei) {

    mLogger.trace("[{}]: connect event for device received", pImei);

    // Zunächst prüfen, ob Jobs vorhanden sind ...
    List<String> tConnectJobs = this.mDelayedJobs.get(EDelayedJobContext.CONNECT);
    // Only CONNECT jobs are read here. Jobs under other contexts are never started by this method.
    if (tConnectJobs == null || tConnectJobs.isEmpty() == true) {
      return;
    }

    // Bei vorhandenen Jobs die entsprechenden Job-Beans starten.
    for (String tConnectJob : tConnectJobs) {

      mLogger.trace("[{}]: start delayed job [{}] for device", pImei, tConnectJob);

      // Connect-Aufgaben starten
      IDelayedJob tDelayedJob = (IDelayedJob) this.mBeanFactory.getBean(tConnectJob);
      // The bean is fetched on every event. If it is a singleton bean, concurrent connects
      // overwrite each other's IMEI.
      tDelayedJob.setImei(pImei);
      // Jobs run synchronously on the calling thread in registration order. An exception from one
      // job stops the remaining ones.
      tDelayedJob.execute();
    }

  }

  /*
   * (non-Javadoc)
   * @see org.springframework.beans.factory.BeanFactoryAware#setBeanFactory(org.springframework.beans.factory.BeanFactory)
   */
  @Override
  public void setBeanFactory(BeanFactory pBeanFactory) throws BeansException {
    this.mBeanFactory = pBeanFactory;
  }
}

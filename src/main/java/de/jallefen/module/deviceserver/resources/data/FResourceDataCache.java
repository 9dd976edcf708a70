package de.jallefen.module.deviceserver.resources.data;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.module.deviceserver.resources.manager.FResourceManager;
import de.jallefen.module.deviceserver.resources.resource.FAbstractResource;
import de.jallefen.module.deviceserver.resources.resource.FInvalidResourceException;
import de.jallefen.util.FLRUCache;

/**
 * Ressourcencache zum Zwischenspeichern komprimierter und nicht komprimierter Daten von
 * Resource-Objekten.<br>
 * <br>
 * Die Daten werden über den Ressourcenschlüssel in einer LRU-Liste vorgehalten.
 * <br>
 */
public class FResourceDataCache {

   /**
    * Standardgröße des Caches für Ressourcendaten.
    */
   public static int sCacheLimit = 10;

   /**
    * Logger zum Hinterlegen von Meldungen.
    */
   private FLogger mLogger = FLoggerFactory.getLogger(getClass());

   /**
    * Reverenz auf den übergeordneten Ressourcenmanager.
    */
   private FResourceManager mResourceManager;

   /**
    * Cache als LRU-Liste, die die im Speicher befindlichen Daten aufnimmt.
    */
   private FLRUCache<String, FResourceData> mCache = new FLRUCache<>(16, 0.75F, true);

   /**
    * Konstruktor, setzt Anfangsparameter.
    */
   public FResourceDataCache() {
      // sCacheLimit is read only here, so changing it later affects only caches created
      // afterwards.
      setMaxCacheEntries(sCacheLimit);

      this.mLogger.trace("ResourceCache instantiated");
   }

   /**
    * Leert den Cache.<br>
    * <br>
    */
   public void clear() {
      synchronized (this.mCache) {
         // This locks on the map itself, the same monitor that getResourceData uses.
         this.mCache.clear();
      }
   }

   /**
    * Methode für den Abruf eines Ressourcendatenobjekts.<br>
    * <br>
    * Diese nutzt einen Cache, in dem bereits geladene Daten vorgehalten werden.
    *
    * @param pResource die Ressource, deren Daten geladen werden sollen
    * @return die ResourceData-Instanz mit den Daten
    * @throws FInvalidResourceException wenn die Daten der Ressource nicht erzeugt werden können
    */
   public FResourceData getResourceData(FAbstractResource pResource)
         throws FInvalidResourceException {

      // Lookup and loading happen under one lock. A slow createResourceData therefore blocks all
      // other callers, but no key is ever loaded twice at the same time.
      synchronized (this.mCache) {
         String tResourceKey = pResource.getResourceKey();
         FResourceData tData = this.mCache.get(tResourceKey);

         if (tData != null) {
            return tData;
         }

         // Lade die Daten und speichere sie im Cache
         tData = pResource.createResourceData();
         // This line is reached only when createResourceData returned. An exception leaves the
         // cache unchanged, and the next call tries again. A null result is stored but reads as a
         // miss, so it is recreated on every call.
         this.mCache.put(tResourceKey, tData);

         return tData;
      }
   }

   /**
    * Gibt die Referenz auf den übergeordneten Ressourcenmanager zurück.<br>
    * <br>
    *
    * @return der übergeordnete Ressourcenmanager
    */
   public final FResourceManager getResourceManager() {
      return this.mResourceManager;
   }

   /**
    * Setzt eine Referenz für den Zugriff auf den übergeordneten Ressourcenmanager.<br>
    * <br>
    *
    * @param pResourceManager der übergeordnete Ressourcenmanager
    */
   public final void setResourceManager(FResourceManager pResourceManager) {
      this.mResourceManager = pResourceManager;
   }

   /**
    * Gibt die Maximalanzahl von Cache-Einträgen zurück, die im Speicher gehalten werden.<br>
    * <br>
    *
    * @return die Obergrenze
    */
   public int getMaxCacheEntries() {
      return this.mCache.getMaxCacheEntries();
   }

   /**
    * Setzt die Maximalanzahl von Cache-Einträgen, die gespeichert werden sollen.<br>
    * <br>
    *
    * @param pMaxEntries die Obergrenze von Cacheeinträgen
    */
   public void setMaxCacheEntries(int pMaxEntries) {
      // The limit applies to this instance only and does not change sCacheLimit.
      this.mCache.setMaxCacheEntries(pMaxEntries);
   }
}

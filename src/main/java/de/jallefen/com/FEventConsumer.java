package de.jallefen.com;

/** FEventConsumers react on higher level events which are meaningful
 * for several components in a system which should be thought as Event
 * Bus
 * 
 * contrary to FDataConsumer, which are down the line of sending and receiving
 * FEventConsumer are used in an asymetric, unidirectional way
 */
public interface FEventConsumer {

    /** can be used from all FEventProviders least implementation by FFilter etc. */
    void consumeEvent(Object pEvent);
}

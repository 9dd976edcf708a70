/*
 * Empty subclass that keeps the shared-parent listener usable under this name.
 */
package de.jallefen.spring.web.context;

@Deprecated
public class FSharedContextLoaderListener extends SharedContextLoaderListener {

}

/*
 * Declares an empty, package-private class with no members.
 */
package com.quanotro.ia.prodversion;

class ResourceLocator {
}

/*
 * Empty package-private class with no members or behaviour.
 */
package net.teldator.union.core;

class Placeholder {
  
}

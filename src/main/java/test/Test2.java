/*
 * Declares test.Test2, an empty public class with no members.
 */
package test;

public class Test2 {
  
}

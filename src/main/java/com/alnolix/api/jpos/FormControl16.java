/*
 * Adds no members; it only extends FormControl15 to continue the chain.
 */
package com.alnolix.api.jpos;

public interface FormControl16 extends FormControl15 { 

}

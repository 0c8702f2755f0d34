/*
 * Declares a package-private class with no fields, constructors or methods.
 */
package com.alnolix.form.icg;

class IcgManager1
{
}

/*
 * Empty marker interface implemented by DataItem, Databonus, GetHistory and UseData.
 */
package mn.slide.datausage.model;

public interface AnyType {
}

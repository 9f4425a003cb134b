/*
 * A single-method contract mapping one untyped value to another.
 */
package appmain;

public interface Transformer {
   Object transform(Object value);
}

package parsers;

/**
 * A number read from the input, such as a certificate's weight.
 */
public class Number {
  double value;

  public Number(double value) { this.value=value; }

  public double doubleValue() { return value; }

  @Override
  public String toString() { return Double.toString(value); }
}

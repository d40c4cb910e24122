/*
 * Exercises parsing, rule splitting, reachability, probability estimation and min-cut computation
 * of SPKIModel on small certificate sets written in its text syntax. parse builds a model from a
 * string and splits it before returning, so every test sees split rules; assertWeights compares
 * the query weights, in order, with expected values.
 */
package parsers.spki;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.Test;

public class SPKIModelTest {
  public static final String EXAMPLE =
      "Alice EBox -> Bob EBox [0.9].\n"
    + "Bob EBox -> Bob friend EBox [0.8].\n"
    + "Bob friend -> Carol.\n"
    + "Bob friend -> Dave [1/2].\n"
    + "Carol EBox -> Erin BBox [0.7].\n"
    + "Alice EBox -> Erin ?\n"
    + "Alice EBox -> Dave ?\n";

  static SPKIModel parse(String source) throws ParseException
  { SPKIModel model = new SPKIModel();
    new SPKIParser(new StringReader(source)).Input(model);
    model.split();
    return model;
  }

  /**
   * Query j is checked against expected[j]; queries past the end of expected are not checked.
   */
  static void assertWeights(SPKIModel model, double tolerance, double... expected)
  { for (int j=0; j<expected.length; j++)
    { assertEquals(expected[j], model.queries.get(j).getWeight().doubleValue(), tolerance); }
  }

  @Test
  public void parsesCertificatesAndQueries() throws Exception
  { SPKIModel model = parse(EXAMPLE);
    // EXAMPLE has five certificate lines ending in '.' and two query lines ending in '?'.
    assertEquals(5, model.getRulesCount());
    assertEquals(2, model.getQueriesCount());
    assertEquals("Alice EBox -> Bob EBox [0.9]", model.rules.get(0).toString());
  }

  @Test
  public void splitKeepsReachability() throws Exception
  { SPKIModel model = parse("A x -> B p q r s [0.5]. B p -> C. C q -> D. D r -> E. E s -> F.");
    // The rule with four out IDs splits into three rules (p q, then r, then s), plus the four
    // other rules.
    assertEquals(4+3, model.getRulesCount());
    for (Rule rule : model.rules) { assertTrue(rule.outIDs.size()<=2); }
    // Split gives the original weight to the outermost tail, which is expected to come last.
    assertEquals(0.5, model.rules.lastElement().getWeight().doubleValue(), 0);
    boolean[] active = new boolean[model.getRulesCount()];
    java.util.Arrays.fill(active, true);
    // Rule.newKey and Rule.newID return the numbers already assigned to these names, so this
    // checks that A x still reaches F through B p, C q, D r and E s.
    assertTrue(model.analyseReachability(active)[Rule.newKey("A")][Rule.newID("x")].contains(Rule.newKey("F")));
  }

  // 1200 samples: a standard deviation is at most 0.015.
  @Test
  public void estimatesProbabilities() throws Exception
  { SPKIModel.NUMBER_OF_ITER = SPKIModel.DEFAULT_NUMBER_OF_ITER;
    SPKIModel model = parse(EXAMPLE);
    model.estimateProbabilities(new PrintStream(new ByteArrayOutputStream()));
    // Erin: 0.9 * 0.8 * 1 * 0.7 = 0.504; Dave: 0.9 * 0.8 * 0.5 = 0.36. The tolerance of 0.06 is
    // four times the 0.015 bound.
    assertWeights(model, 0.06, 0.504, 0.36);
    // A new model, so the parallel run does not start from weights the first run has written.
    model = parse(EXAMPLE);
    model.estimateProbabilitiesInParallel(new PrintStream(new ByteArrayOutputStream()));
    assertWeights(model, 0.06, 0.504, 0.36);
  }

  @Test
  public void computesMinCuts() throws Exception
  { SPKIModel model = parse(EXAMPLE);
    model.estimateMinCut(new PrintStream(new ByteArrayOutputStream()), 1200, 4);
    // Each query has a single path, so its cut is its weakest certificate: min(0.9, 0.8, 1, 0.7) =
    // 0.7 for Erin and min(0.9, 0.8, 0.5) = 0.5 for Dave.
    assertWeights(model, 1e-9, 0.7, 0.5);
    model = parse(EXAMPLE);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    model.computeMinCut(new PrintStream(out, true));
    assertWeights(model, 1e-9, 0.7, 0.5);
    String[] lines = out.toString().trim().split("\n");
    // The last line printed is expected to be 0.7 + 0.5 = 1.2.
    assertEquals(1.2, Double.parseDouble(lines[lines.length-1]), 1e-9);
  }

  @Test
  public void queryOfItsOwnKeyHasInfiniteCut() throws Exception
  { SPKIModel model = parse("Alice EBox -> Bob EBox. Alice EBox -> Alice ?");
    model.computeMinCut(new PrintStream(new ByteArrayOutputStream()));
    assertWeights(model, 0, Double.POSITIVE_INFINITY);
    model = parse("Alice EBox -> Bob EBox. Alice EBox -> Alice ?");
    model.estimateMinCut(new PrintStream(new ByteArrayOutputStream()), 10, 4);
    assertWeights(model, 0, Double.POSITIVE_INFINITY);
  }

  @Test
  public void reportsWhereParsingFails() throws Exception
  { try
    { parse("Alice EBox -> Bob EBox [0.9]\n  Bob EBox -> Carol.");
      fail();
    } catch (ParseException e)
    { assertEquals(2, e.currentToken.next.beginLine);
      assertEquals(3, e.currentToken.next.beginColumn);
    }
    try
    { parse("Alice EBox -> Bob = x.");
      fail();
    } catch (TokenMgrError e)
    { assertTrue(e.getMessage(), e.getMessage().startsWith("Lexical error at line 1, column 19"));
    }
  }
}

/*
 * Worker that counts, over its own number of random samples, how often each query holds when each
 * rule is kept with probability equal to its weight. Rules and queries are shared statically and
 * must be set by initialise before any worker is built, since the constructor sizes the mask and
 * counters from them. Each worker owns its mask and counts, so threads write only their own arrays
 * while reading the shared vectors. run repeats randomise then analyseReachability, adding one to
 * sat for every query whose in key and in ID reach its out key.
 */
package parsers.spki;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Vector;

import org.apache.commons.lang.math.RandomUtils;

public class SPKIMonteCarlo implements Runnable
{ static Vector<Rule> rules; 
  static Vector<Rule> queries;
  /**
   * Hits per query, indexed like queries; the caller sums these after joining the thread.
   */
  public int[] sat;
  int iter=0;
  
  //Rules active in the current random sample.
  boolean[] active;
  
  public static void initialise(Vector<Rule> r, Vector<Rule> q)
  { rules=r;
    queries=q;
  }
  
  SPKIMonteCarlo(int i)
  { iter=i;
    active=new boolean[rules.size()];
    sat=new int[queries.size()];
  }
  
  /**
   * Same fixpoint as SPKIModel.analyseReachability, driven by this worker's own active mask
   * instead of an argument.
   */
  public HashSet<Integer>[][] analyseReachability()
  { HashSet<Integer>[][] reach = new HashSet[Rule.numKeys][Rule.numIDs];
    Vector<Rule>[][] out1 = new Vector[Rule.numKeys][Rule.numIDs];
    Vector<Rule>[][] out2 = new Vector[Rule.numKeys][Rule.numIDs];
    LinkedList<Rule> pending = new LinkedList<Rule>();
    for (int i=0; i<Rule.numKeys; i++)
      for (int j=0; j<Rule.numIDs; j++)
      { reach[i][j] = new HashSet<Integer>();
        out1[i][j] = new Vector<Rule>();
        out2[i][j] = new Vector<Rule>();
      }
    for (int i=0; i<rules.size(); i++)
     { if (active[i])
      { Rule rule = rules.get(i);
        assert (rule.outIDs.size()<=2);
        if (rule.outIDs.size()==0)
        { pending.add(new Rule(rule.inKey, rule.inID, rule.outKey));
        }
        else if (rule.outIDs.size()==1)
        { if (out1[rule.outKey][rule.outIDs.get(0)]==null)
          { out1[rule.outKey][rule.outIDs.get(0)]=new Vector<Rule>(); }
          out1[rule.outKey][rule.outIDs.get(0)].add(rule);
        }
        else if (rule.outIDs.size()==2)
        { if (out2[rule.outKey][rule.outIDs.get(0)]==null)
          { out2[rule.outKey][rule.outIDs.get(0)]=new Vector<Rule>(); }
          out2[rule.outKey][rule.outIDs.get(0)].add(rule);
        }
      }
    }
    while (!pending.isEmpty())
    { Rule f = pending.remove();
      if (reach[f.inKey][f.inID].contains(f.outKey)) continue;
      reach[f.inKey][f.inID].add(f.outKey);
      for (Rule rule : out2[f.inKey][f.inID])
      { if (out1[f.outKey][rule.outIDs.get(1)]==null)
        { out1[f.outKey][rule.outIDs.get(1)]=new Vector<Rule>(); }
        out1[f.outKey][rule.outIDs.get(1)].add(new Rule(rule.inKey, rule.inID, f.outKey, rule.outIDs.get(1)));
        for (Integer outKey : reach [f.outKey][rule.outIDs.get(1)])
        { pending.add(new Rule(rule.inKey, rule.inID, outKey)); }
      }
      for (Rule rule : out1[f.inKey][f.inID])
      { pending.add(new Rule(rule.inKey, rule.inID, f.outKey));
      }
    }
    
    return reach;
  }

  
  /**
   * Each rule is kept when a uniform draw in [0,1) falls below its weight, overwriting the
   * previous sample's mask in place.
   */
  public void randomise()
  { for (int i=0; i<rules.size(); i++)
    { if (RandomUtils.nextDouble() < rules.get(i).getWeight().doubleValue())
      { active[i]=true; }
      else
      { active[i]=false; }
    }
  }
  
  @Override
  public void run()
  { for (int i=0; i<iter; i++)
    { randomise();
      HashSet<Integer>[][] reach = analyseReachability();
      for (int j=0; j<queries.size(); j++)
      { Rule query = queries.get(j);
        if (reach[query.inKey][query.inID].contains(query.outKey)) { sat[j]++; }
      }
    }
    // Printed once per worker as its samples finish.
    System.out.println("Done with "+iter);
  }
}

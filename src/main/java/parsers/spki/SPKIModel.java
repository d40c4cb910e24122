/*
 * Holds rules and queries over integer key and ID indexes, and answers each query in one of two
 * ways. One way is Monte Carlo: estimate how often the query holds when each rule is kept
 * independently with probability equal to its weight. The other is to search for the least total
 * weight of rules whose removal makes it fail. Every answering method first redirects each query
 * through added BBox and EBox rules to a fresh bracketed key, so both vectors change and calling a
 * second such method redirects again. All of them rely on analyseReachability, which turns a
 * kept/removed mask into the keys each (key, ID) pair reaches; a query holds when its out key is
 * in the set for its in key and in ID.
 */
package parsers.spki;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Vector;

import org.apache.commons.lang.math.RandomUtils;

public class SPKIModel {
  /**
   * Indexes into this vector are the indexes of every active mask; the answering methods append
   * the redirect rules here.
   */
  Vector<Rule> rules = new Vector<Rule>();
  Vector<Rule> queries = new Vector<Rule>();

  static final double EPSILON = .05;
  public final static int DEFAULT_NUMBER_OF_ITER=1200;
  /**
   * Sample count read at call time by both estimators; being public and static, a change affects
   * every model.
   */
  public static int NUMBER_OF_ITER=SPKIModel.DEFAULT_NUMBER_OF_ITER;
  
  public SPKIModel()
  {
    Rule.reset();
  }
  
  public int getRulesCount() { return (rules.size());}
  public int getQueriesCount() { return (queries.size());}
  
  public void addRule(Rule rule)
  { 
    rules.add(rule);
  }
  
  public void addQuery(Rule rule) { queries.add(rule);}
  
  /**
   * Prints each non-empty reach cell as key name, ID name and the key names it reaches, each
   * followed by its index in parentheses.
   */
  void printAllRel(PrintStream s, HashSet<Integer>[][] r)
  { for (int i = 0; i < r.length; i++)
    for (int j = 0; j < r[i].length; j++)
    {
      if (!r[i][j].isEmpty())
      {
        s.print(Rule.getKeyName(i)+"("+i+") "+Rule.getIDName(j)+"("+j+"):");
        for (Integer k : r[i][j])
        { s.print(" "+Rule.getKeyName(k)+"("+k+")");
        }
        s.println();
      }
    }
  }
  
  //Randomise according to the probabilities.
  public boolean[] randomise()
  { boolean[] active = new boolean[rules.size()];

    // A rule is kept when a uniform draw in [0,1) falls below its weight, so weight 1 or more
    // always keeps it and weight 0 or less never does.
    for (int i=0; i<rules.size(); i++)
    { if (RandomUtils.nextDouble() < rules.get(i).getWeight().doubleValue())
      { active[i]=true; }
      else
      { active[i]=false; }
    }
    return active;
  }

  
  /**
   * Same sampling as estimateProbabilities, spread over one worker thread per available processor,
   * with the per-query hit counts summed once every thread has joined.
   */
  public void estimateProbabilitiesInParallel(PrintStream output) throws InterruptedException
  { //First, redirect each query to a new key reached through added BBox and EBox rules.
    for (Rule query : queries)
    { String left = "["+Rule.getKeyName(query.outKey)+"]";
      addRule(new Rule(Rule.getKeyName(query.outKey), "BBox", left));
      addRule(new Rule(Rule.getKeyName(query.outKey), "EBox", left));
      // From here the query asks whether its in key and in ID reach the bracketed key instead of
      // the original out key.
      query.setOutKey(Rule.newKey(left));
      output.println(query);
    }
    
    // Must come before the workers are built, since each constructor sizes its arrays from the
    // shared vectors.
    SPKIMonteCarlo.initialise(rules, queries);
    int nThreads=Runtime.getRuntime().availableProcessors();
    
    Thread t[] = new Thread[nThreads];
    int iter=SPKIModel.NUMBER_OF_ITER/nThreads;
    // Worker 0 takes the remainder so the counts add up to exactly NUMBER_OF_ITER; with 1200
    // samples and 7 processors, six workers run 171 and worker 0 runs 1200 - 1026 = 174.
    int remIter=SPKIModel.NUMBER_OF_ITER-((nThreads-1)*iter);
    SPKIMonteCarlo w[] = new SPKIMonteCarlo[nThreads];
    t[0]=new Thread(w[0]=new SPKIMonteCarlo(remIter));
    for (int i=1; i<nThreads; i++)
    { t[i]=new Thread(w[i]=new SPKIMonteCarlo(iter));
    }
    for (int i=0; i<nThreads; i++)
    { t[i].start();
    }
    for (int i=0; i<nThreads; i++)
    { t[i].join();
    }
    output.println(SPKIModel.NUMBER_OF_ITER);
    for (int i=0; i<queries.size(); i++)
    { Rule query=queries.get(i);
      int sat=0;
      for (SPKIMonteCarlo worker : w) { sat+=worker.sat[i]; }
      // The estimate is the fraction of samples in which the query held, e.g. 300 hits out of 1200
      // gives 0.25.
      query.setWeight(new parsers.Number(1.0*sat/NUMBER_OF_ITER));
    }
    for (Rule query : queries)
    { output.println(query);
    }
    
  }

  /**
   * Builds Test runnables from 0, iter and 2*iter, where iter is two billion over the processor
   * count, then starts them all and waits for each.
   */
  public void testParallel() throws InterruptedException
  { long I=2000000000;
    int nThreads=Runtime.getRuntime().availableProcessors();
    
    Thread t[] = new Thread[nThreads];
    long iter=I/nThreads;
    t[0]=new Thread(new Test(0, iter));
    for (int i=1; i<nThreads; i++)
    { t[i]=new Thread(new Test(iter, iter*2));
    }
    for (int i=0; i<nThreads; i++)
    { t[i].start();
    }
    for (int i=0; i<nThreads; i++)
    { t[i].join();
    }
  }

  
  /**
   * Single-threaded sampling: each of NUMBER_OF_ITER rounds draws a fresh mask, recomputes
   * reachability and counts the queries that hold.
   */
  public void estimateProbabilities(PrintStream output)
  { //First, redirect each query to a new key reached through added BBox and EBox rules.
    for (Rule query : queries)
    { String left = "["+Rule.getKeyName(query.outKey)+"]";
      addRule(new Rule(Rule.getKeyName(query.outKey), "BBox", left));
      addRule(new Rule(Rule.getKeyName(query.outKey), "EBox", left));
      query.setOutKey(Rule.newKey(left));
    }
    
    Integer[] sat = new Integer[queries.size()];
    for (int j=0; j<queries.size(); j++) { sat[j] = 0; }
    for (int i=0; i<NUMBER_OF_ITER; i++)
    { boolean[] active=this.randomise();
      HashSet[][] reach = analyseReachability(active);
      for (int j=0; j<queries.size(); j++)
      { Rule query = queries.get(j);
        if (reach[query.inKey][query.inID].contains(query.outKey)) { sat[j]++; }
      }
    }
    for (int j=0; j<queries.size(); j++)
    { queries.get(j).setWeight(new parsers.Number(1.0*sat[j]/NUMBER_OF_ITER)); }
    //Now print the queries and estimated probabilities.
    for (Rule query : queries)
    { output.println(query); }
  }

  
  public void computeMinCut(PrintStream output)
  { int n = rules.size();
    mincut = new double[queries.size()];
    for (int j=0; j<queries.size(); j++) {
      // A query whose in key equals its out key starts at negative infinity, which no cut can
      // lower, and is finally reported as infinite; the others start at positive infinity so the
      // first failing cut sets them.
      if (queries.get(j).getInKey()==queries.get(j).getOutKey())
      { mincut[j]=Double.NEGATIVE_INFINITY; }
      else
      { mincut[j]=Double.POSITIVE_INFINITY; }
    }
    double sum=0.0;

    //First, redirect each query to a new key reached through added BBox and EBox rules.
    for (Rule query : queries)
    { String left = "["+Rule.getKeyName(query.outKey)+"]";
      addRule(new Rule(Rule.getKeyName(query.outKey), "BBox", left));
      addRule(new Rule(Rule.getKeyName(query.outKey), "EBox", left));
      query.setOutKey(Rule.newKey(left));
    }

    ruleActive=new boolean[rules.size()];
    for (int i=0; i<rules.size(); i++) { ruleActive[i]=true; }
    computeMinCut(n-1);
    
    //Now print the queries and their min cuts.
    sum=0;
    for (int j=0; j<queries.size(); j++)
    { Rule query = queries.get(j);
      if (mincut[j]!=Double.NEGATIVE_INFINITY)
      { query.setWeight(new parsers.Number(mincut[j])); sum+=mincut[j]; }
      else
      { query.setWeight(new parsers.Number(Double.POSITIVE_INFINITY)); }
    }
    for (Rule query : queries)
    { output.println(query); }
    // Sum of the finite cuts only.
    output.println(sum);
  }

  /**
   * State shared by the recursion: the current mask, the best cut per query, a pruning flag set by
   * the last evaluated leaf, and the weight removed so far.
   */
  boolean ruleActive[];
  double mincut[];
  boolean stillCut=true;
  double currCut=0;
  
  //Tries rule n first kept, then removed, recursing over the lower rules.
  private void computeMinCut(int n)
  { if (n<0)
    { HashSet[][] reach = analyseReachability(ruleActive);
      // At a leaf, a query that fails at a cut below its best records that cut; a query that still
      // holds and could still improve sets stillCut so deeper removal is explored.
      stillCut=false;
      for (int j=0; j<queries.size(); j++)
      { Rule query = queries.get(j);
        if (reach[query.inKey][query.inID].contains(query.outKey)&&currCut<mincut[j])
        { stillCut=true; }
        else if (currCut<mincut[j])
        { mincut[j]=currCut; }
      }
    }
    else
    { if (!ruleActive[n])
      { ruleActive[n]=true;
        // The mask persists across calls, so rule n may still be removed from an earlier branch;
        // restoring it takes its weight back out of currCut.
        currCut-=rules.get(n).getWeight().doubleValue();
      }
      computeMinCut(n-1);
      // If the last leaf left no query both reachable and improvable, the branch that removes rule
      // n is skipped.
      if (!stillCut) return;
      if (ruleActive[n])
      { ruleActive[n]=false;
        currCut+=rules.get(n).getWeight().doubleValue();
      }
      computeMinCut(n-1);
      // An early return leaves the flag false and so also prunes the removal branches of callers
      // still in their first branch; a full pass sets it true so they are not pruned.
      stillCut=true;
    }
  }
  
  /**
   * Randomised estimate of the min cut: each of iter rounds starts with every rule kept and
   * removes random original rules one at a time, recording the removed weight for each query that
   * has stopped holding whenever it is below that query's best.
   */
  public void estimateMinCut(PrintStream output, int iter, int maxrem)
  { int n=0;
    double sum=0.0;
    double currCut=0;
    double mincut[] = new double[queries.size()];
    for (int j=0; j<queries.size(); j++) mincut[j]=0.0;
    // Each query's starting bound is the total weight of rules whose in key is the query's in key
    // and whose in ID is the one Rule.newID gives for EBox.
    for (int i=0; i<rules.size(); i++)
    { Rule rule = rules.get(i);
      if (rule.getInID()==Rule.newID("EBox"))
      { for (int j=0; j<queries.size(); j++)
          if (queries.get(j).getInKey()==rule.getInKey())
          { mincut[j]+=rule.getWeight().doubleValue(); }
      }
    }
    for (int j=0; j<queries.size(); j++) {
      if (queries.get(j).getInKey()==queries.get(j).getOutKey())
      { mincut[j]=Double.NEGATIVE_INFINITY; }
    }
    
    // Redirect rules land at index n and above and are never picked, since current counts only
    // active original rules.
    n = rules.size();
    //First, redirect each query to a new key reached through added BBox and EBox rules.
    for (Rule query : queries)
    { String left = "["+Rule.getKeyName(query.outKey)+"]";
      addRule(new Rule(Rule.getKeyName(query.outKey), "BBox", left));
      addRule(new Rule(Rule.getKeyName(query.outKey), "EBox", left));
      query.setOutKey(Rule.newKey(left));
    }

    boolean[] active = new boolean[rules.size()];
    // iter counts rounds down, while j counts steps across all rounds and is never reset, so only
    // the very first step evaluates the full rule set without removing one.
    for (int j=0; iter-->0;)
    { for (int i=0; i<active.length; i++) { active[i]=true; }
      currCut=0.0;
      HashSet[][] reach;
      int current=n;
      boolean incut=true;
      // The test runs before each removal and stops once no query is both reachable and
      // improvable, so with maxrem 2 a round can remove up to three rules.
      for (; incut&&(n-current<=maxrem); )
      { if (j>0)
        { int r=RandomUtils.nextInt(current);
          int k=0;
          while (r>0)
          { if (active[k])
            { r--; }
            k++;
          }
          while (!active[k]) k++;
          active[k]=false; current--; currCut+=rules.get(k).getWeight().doubleValue();
        }
        incut=false;
        reach = analyseReachability(active);
        for (int q=0; q<queries.size(); q++)
        { Rule query = queries.get(q);
          if (reach[query.inKey][query.inID].contains(query.outKey)&&currCut<mincut[q])
          { incut=true; }
          else if (currCut<mincut[q])
          { mincut[q]=currCut;
            if (j>0)
            { sum++; }
          }
        }
        j++;
      }
    }

    //Now print the queries and their estimated min cuts.
    sum=0;
    for (int j=0; j<queries.size(); j++)
    { Rule query = queries.get(j);
      if (mincut[j]!=Double.NEGATIVE_INFINITY)
      { query.setWeight(new parsers.Number(mincut[j])); sum+=mincut[j]; }
      else
      { query.setWeight(new parsers.Number(Double.POSITIVE_INFINITY)); }
    }
    for (Rule query : queries)
    { output.println(query); }
  }

  /**
   * Worklist fixpoint: rules with no out IDs seed facts that a key and ID reach a key; one-ID
   * rules are indexed by the pair they delegate to, and two-ID rules by the pair of their first
   * out ID.
   */
  public HashSet<Integer>[][] analyseReachability(boolean[] active)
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
      // Each fact is expanded once, so the loop handles at most numKeys times numIDs times numKeys
      // distinct facts.
      if (reach[f.inKey][f.inID].contains(f.outKey)) continue;
      reach[f.inKey][f.inID].add(f.outKey);
      // When a two-ID rule's first pair reaches a key, the rule becomes a one-ID rule delegating
      // to that key under its second ID; keys that pair already reaches are pushed at once,
      // because later facts arrive only through the new entry.
      for (Rule rule : out2[f.inKey][f.inID])
      { if (out1[f.outKey][rule.outIDs.get(1)]==null)
        { out1[f.outKey][rule.outIDs.get(1)]=new Vector<Rule>(); }
        out1[f.outKey][rule.outIDs.get(1)].add(new Rule(rule.inKey, rule.inID, f.outKey, rule.outIDs.get(1)));
        for (Integer outKey : reach [f.outKey][rule.outIDs.get(1)])
        { pending.add(new Rule(rule.inKey, rule.inID, outKey)); }
      }
      // Every rule delegating to the reached pair inherits the reached key.
      for (Rule rule : out1[f.inKey][f.inID])
      { pending.add(new Rule(rule.inKey, rule.inID, f.outKey));
      }
    }
    
    return reach;
  }

  /* 
   * Replaces each rule whose split() returns rules with those rules.
   */
  public void split()
  { int n=rules.size();
    // Only the original n rules are visited: j stays put after a removal because the next rule
    // shifts into it, and pieces are appended past the end, so with [A,B,C] and A splitting into
    // A1,A2 the list becomes [B,C,A1,A2] and B, C are checked next.
    for (int i=0,j=0; i<n; i++)
    { Vector<Rule> S = rules.get(j).split();
      if (S!=null)
      { rules.remove(j);
        rules.addAll(S);
      }
      else j++;
    }
  }
  
}

/*
 * Boxes each value from start up to iter as a Double, then prints the loop's final counter.
 */
package parsers.spki;

public class Test  implements Runnable {
	long start;
	long iter;
	Test(long start, long iter){
		this.start = start;
		this.iter = iter;
	}
	@Override
	public void run() {
		long i;
		for(i = start; i < iter; i++ ){
			new Double(i);
		}
		System.out.println(i);
	}
	
	

}

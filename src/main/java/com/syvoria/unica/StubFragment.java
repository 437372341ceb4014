/*
 * Declares an empty list fragment whose notImplemented method always throws NullPointerException.
 */
package com.syvoria.unica;

public class StubFragment extends android.support.v4.app.ListFragment
{

	
	public void notImplemented(){
		throw null;
	}

		
}

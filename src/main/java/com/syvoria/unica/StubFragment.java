package com.syvoria.unica;

public class StubFragment extends a.b.c.a.v
{

	
	/**
	 * Any call throws a NullPointerException.
	 */
	public void notImplemented(){
		throw null;
	}

		
}

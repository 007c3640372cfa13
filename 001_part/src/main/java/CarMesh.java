/*
 * Loads a car or wheel model from an M3G resource chosen by its path. It looks up the vertex
 * buffer and the triangle-strip and appearance pairs by user ID, taking the IDs from the matching
 * row of meshIndexTable, and rebuilds them into one Mesh with fog, material and vertex colours
 * removed. Textures are set per submesh, either at load or later through setAppearanceTexture. A
 * failed load leaves mesh null, and draw checks for that before rendering through the given
 * Renderer.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexBuffer;

public final class CarMesh {
	public Mesh mesh;							// meshul corespunzator masinii


	/**
	 * Row i of meshIndexTable describes path i, so both arrays must keep the same order and
	 * length.
	 */
	public static final String[] modelPaths = {
	    "/Cars/classic.m3g", "/Cars/exige.m3g","/Cars/fordgt.m3g","/Cars/rgt.m3g", "/Cars/saleen.m3g", "/Cars/skyline.m3g",
	    "/Cars/truck.m3g", "/Cars/van.m3g", "/Cars/police.m3g",
	    "/Cars/classic_wheel.m3g","/Cars/exige_wheel.m3g","/Cars/fordgt_wheel.m3g","/Cars/rgt_wheel.m3g",
	    "/Cars/saleen_wheel.m3g","/Cars/skyline_wheel.m3g","/Cars/truck_wheel.m3g",
	    "/Cars/van_wheel.m3g","/Cars/police_wheel.m3g"		};


	/**
	 * Each row holds the vertex-buffer user ID, followed by one pair of triangle-strip and
	 * appearance IDs per submesh, so {8,9,4} gives one submesh.
	 */
	public static final int[][] meshIndexTable = {
		{	8, // indexul de component al modelului de masina 
			9, 4, // indexii de componente a triunghiului strip corespondent, respectiv cand exista, a apear. folosit pentru 
							// textura corpului
		},	{	10,
			11, 6,
		},	{	9,
			10, 5,
		},	{8,9,4,},
			{8,9,4,},
			{8,9,4,},
			{8,9,4,},
			{8,9,4,},
			{8,9,4,},
			{8,9,4,},
			{8,9,4,},
			{8,9,4,},
			{8,9,4,},
			{8,9,4,},
			{8,9,4,},
			{8,9,4,},
			{8,9,4,},
			{8,9,4,},
	};

	public CarMesh( String file ) {
			loadModel( findModelIndex(file), null );
	}



	static final int findModelIndex(String file) // index to meshlist=file
	{
		for ( int i=0; i<modelPaths.length; i++ )
			if ( file.compareTo(modelPaths[i]) == 0 )
				return i;
		System.out.println( new StringBuffer().append("nu a fost gasita aceasta cale in resurse").append(file).toString() );
		return -1;
	}


	static final Object3D findComponent(Object3D[] objectList, int componentID) // return the component with the user ID
	{
		Object3D component = null;
		// o lista de obiecte care urmeaza sa fie cautata
		for (int i = 0; i < objectList.length && ( ( component = objectList[i].find(componentID) ) == null ); i++) { }
		if (component == null) {
			System.out.println(" - component " + componentID + " is null.");
		}

		return component;
	}


	public final void loadModel( int i, Texture2D[] t ) // incarca obiectele mesh din fisierul m3g
	{
		// A row of length 3 gives (3-1)/2 = 1 submesh.
		final int numTindices = (meshIndexTable[i].length-1)/2;


		final Appearance[] sharedAppearances = new Appearance[numTindices];

		final TriangleStripArray[] triangles = new TriangleStripArray[numTindices];

		// Cleared first so that any exception below leaves mesh null and draw skips the model.
		mesh = null;
		Object3D[] objectList;

		try {
			objectList = Loader.load(modelPaths[i]  );
			VertexBuffer vertexBuffer =  (VertexBuffer) findComponent(objectList,meshIndexTable[i][0] );
			vertexBuffer.setNormals( null );
			vertexBuffer.setColors( null );
			vertexBuffer.setDefaultColor( 0xffffffff );

			for ( int m=0; m<numTindices; m++ ) {
				triangles[m] = (TriangleStripArray) findComponent(objectList, meshIndexTable[i][1 + 2 * m]);
				sharedAppearances[m] = (Appearance) findComponent( objectList, meshIndexTable[i][2 + 2 * m] );
				sharedAppearances[m].setFog(null);
				sharedAppearances[m].setMaterial(null);
				sharedAppearances[m].getCompositingMode().setBlending( CompositingMode.REPLACE );
				sharedAppearances[m].getPolygonMode().setCulling( PolygonMode.CULL_BACK );
				// Submesh m gets t[m] only while the array reaches that far; otherwise, as always
				// from the constructor, it stays untextured until setAppearanceTexture.
				if ( t!=null && m<t.length) {
					  sharedAppearances[m].setTexture(0, t[m]);
				} else
					sharedAppearances[m].setTexture(0, null);
			}

			mesh = new Mesh( vertexBuffer, triangles, sharedAppearances );

		} catch (Exception e) {
			System.out.println( "EROARE la incarcarea modelului" + i );
		}

	}

	public final void setAppearanceTexture( int i,Texture2D t )
	{
		// A null mesh or a submesh index out of range is caught and only printed.
		try{ mesh.getAppearance(i).setTexture(0,t); }
		catch ( Exception ex ) {
		System.out.println("EROARE la setarea texturii corespunzatoare"); }

	}

	public final void draw( Renderer renderer, int x, int y )
	{
		if (mesh == null) { System.out.println("mehsul este null sau target graphics"); return; }
		try {
			renderer.setViewport( x, y );
			renderer.render();
			renderer.graphics3D.render( mesh, renderer.camera.viewTransform );
		} catch (Exception exception) {
				System.out.println( new StringBuffer().append(" -------------  Draw Mesh  ------------- ").append(exception).toString() );
		}
	}
}

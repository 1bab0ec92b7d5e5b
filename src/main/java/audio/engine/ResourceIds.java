package audio.engine;

/**
 * The first id of a range of R.id values, and the shape that the arranger draws its clips with.
 */
public final class ResourceIds
{
	public final static int 				RES_ID_FIRST						= R.id.STANDARD_STOP;
	public final static int 				RES_ID_LAST							= R.drawable.arranger_clip;
}

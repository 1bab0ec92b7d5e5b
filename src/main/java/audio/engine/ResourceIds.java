package audio.engine;

/**
 * The first and last ids of a range of R.id values.
 */
public final class ResourceIds
{
	public final static int 				RES_ID_FIRST						= R.id.STANDARD_STOP;
	public final static int 				RES_ID_LAST							= R.id.STANDARD_18;
}

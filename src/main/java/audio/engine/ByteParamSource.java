/*
 * Read access to static and live byte parameter values by id.
 */
package audio.engine;

public interface ByteParamSource
{
	byte getStaticValue(int paramId);

	byte getParamValue(int paramId);
}

package g0;

import java.io.InputStream;

import z.b_2;

/**
 * The source encoder for streams.
 */
public class m_2 implements b_2<InputStream> {
}

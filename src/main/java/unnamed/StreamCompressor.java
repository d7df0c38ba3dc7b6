/*
 * Creates compressing and decompressing stream wrappers. Each wrapper's execute finishes its own
 * stream and forwards execute to the wrapped stream when that stream is also an IoTask, then
 * closes it. A chain of wrappers can therefore be finalized from the outermost one.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamCompressor
{
    private static LogCanvas log;

    public static OutputStream compressingOutput(final OutputStream out)
    {
        return new CompressingOutput(out);
    }

    public static InputStream decompressingInput(final InputStream in)
    {
        return new DecompressingInput(in);
    }

    public static LogCanvas getLog()
    {
        return StreamCompressor.log;
    }

    static
    {
        StreamCompressor.log = LogCanvas.getInstance();
    }

    private static final class DecompressingInput extends InflaterStream implements IoTask
    {
        public DecompressingInput(final InputStream in)
        {
            super(in);
        }

        @Override
        public final void execute() throws IOException
        {
            if (in instanceof IoTask)
            {
                ((IoTask)in).execute();
            }
            super.close();
        }
    }

    private static final class CompressingOutput extends ZlibOutputStream implements IoTask
    {
        public CompressingOutput(final OutputStream out)
        {
            super(out, 9);
        }

        @Override
        public final void execute() throws IOException
        {
            super.finish();
            final long read = super.getBytesRead();
            final long written = super.getBytesWritten();
            // Savings is the percentage of input removed, in integer arithmetic: 1000 bytes read
            // and 250 written give 75, and zero input gives 0 instead of dividing by zero.
            final long r = read == 0L ? 0L : (read - written) * 100L / read;
            StreamCompressor.getLog().trace("[SDJZLIBCodec] compressed payload (was " + read + ", now " + written + " bytes, a savings of " + r + "%");
            if (out instanceof IoTask)
            {
                ((IoTask)out).execute();
            }
            super.close();
        }
    }
}

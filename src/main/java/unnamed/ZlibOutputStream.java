package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Compresses bytes written to it through ZStream, in 512-byte output chunks, into out. Both
 * constructors set compress, so the inflate branches are never taken.
 */
public class ZlibOutputStream extends OutputStream{
	public ZStream zstream=new ZStream();
	public int buffersize=512;
	public int flush=0;
	public byte[] obuf=new byte[buffersize];
	public byte[] buf1=new byte[1];
	public boolean compress;
	
	public OutputStream out;

	public ZlibOutputStream(OutputStream out, int level){
		this(out, level, false);
	}

	public ZlibOutputStream(OutputStream out, int level, boolean nowrap){
		super();
        this.out=out;
        zstream.initDeflate(level, nowrap);
        compress=true;
	}
	
	public void write(int i) throws IOException{
		buf1[0]=(byte)i;
		write(buf1, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException{
		// A zero-length write returns before any compressor call.
		if(len==0)return;
		zstream.window=b;
		zstream.windowPos=off;
		zstream.availWindow=len;
		do{
			zstream.outBuffer=obuf;
			zstream.outPos = 0;
			zstream.availOut=buffersize;
			int err=compress ? zstream.deflate(flush) : zstream.inflate(flush);
			if(err != 0) 
				throw new StoreException((compress ? "de" : "in")+"flating: "+zstream.message);
			out.write(obuf, 0, buffersize-zstream.availOut);
		}
		// Repeats while input remains (b) or the last pass filled obuf completely (d == 0), since
		// a full buffer may leave output pending.
		while(zstream.availWindow>0 ||
		      zstream.availOut==0);
	}

	public final void finish() throws IOException {
	  int err;
	  do{
	        zstream.outBuffer=obuf;
	        zstream.outPos = 0;
	        zstream.availOut=buffersize;
		// Uses mode 4 rather than the flush field. Unlike write, a result of 1 is accepted here.
		err=compress ?
		    zstream.deflate(4) :
		    zstream.inflate(4);
		    if(err != 1 && err != 0) 
			throw new StoreException((compress ? "de" : "in")+"flating: "+zstream.message);
		    if((buffersize-zstream.availOut)>0){
			out.write(obuf, 0, buffersize-zstream.availOut);
		    }
	       }
	while(zstream.availWindow>0 || zstream.availOut==0);
	  flush();
	}

	/**
	 * Safe to call twice. Afterwards zstream is null, so write, finish and the byte counters throw
	 * NullPointerException.
	 */
	public final void end(){
		if(zstream==null)
			return;
		if(compress) zstream.deflateEnd();
		else zstream.inflateEnd();
		zstream.release();
		zstream=null;
	}

	public void close() throws IOException{
    try{
      // finish errors are passed to the caller; end and out.close always run.
      try{finish();}
      catch(IOException ioe){throw ioe;}
    }
    finally{
    	end();
    	out.close();
    	out=null;
    }
	}

	public final long getBytesRead() {
		return zstream.totalOut;
	}

	  public final long getBytesWritten() {
		return zstream.bytesCopied;
	}

	public void flush() throws IOException{
		out.flush();
	}
}

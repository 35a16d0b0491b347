/*
 * Adapts one TElStream to the PGP read and write event signatures, so its methods can be bound as
 * OnRead and OnWrite handlers. read fills the buffer from the stream's current position, and write
 * forwards bytes. Both throw EElPGPStreamException while no stream is set. create builds an
 * instance by looking up create__fpcvirtualclassmethod__ by name on the given class.
 */
package ObnoRix.PGP;

import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * PGP stream I/O over a TElStream
 */
public class TElPGPStreamIO extends TObject
{
    TElStream FStream;

    /**
     * Fills the buffer from index 0 and ignores Sender and UserData.
     */
    public final void read(TObject Sender, TObject UserData, byte[][] Buffer, int MaxSize, int[] Written, TSBBoolean Last)
    {
        if (FStream == null)
        {
            throw new EElPGPStreamException("Invalid parameter");
        }

        Written[0] = FStream.read(Buffer[0], 0, MaxSize);
        // Last is true once the position has reached the length, so reading stops at the stream's
        // end.
        TSBBoolean.assign((FStream.getLength() == FStream.getPosition())).fpcDeepCopy(Last);
    }

    public final void write(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size)
    {
        if (FStream == null)
        {
            throw new EElPGPStreamException("Invalid parameter");
        }

        FStream.write(Buffer, Index, Size);
    }

    public TElStream getStream()
    {
        TElStream result = null;
        result = FStream;
        return result;
    }

    public void setStream(TElStream value)
    {
        FStream = value;
    }

    public TElPGPStreamIO(TElStream Strm)
    {
        FStream = Strm;
    }

    public TElPGPStreamIO()
    {
    }

    @Override
    public void Destroy()
    {
        FStream = null;
        super.Destroy();
    }

    /**
     * The class argument is unused here; this always builds a TElPGPStreamIO around Strm.
     */
    public static TElPGPStreamIO create__fpcvirtualclassmethod__(Class<? extends TElPGPStreamIO> c, TElStream Strm)
    {
        TElPGPStreamIO result = new TElPGPStreamIO(Strm);
        return result;
    }

    // dispatches to the create of the given class by name
    public static TElPGPStreamIO create(Class<? extends TElPGPStreamIO> c, TElStream Strm)
    {
        // The holder is filled by copying from a holder bound to create__fpcvirtualclassmethod__
        // of class c.
        VirtualCreateProcVar createProc = new VirtualCreateProcVar();
        (new VirtualCreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class, TElStream.class})).fpcDeepCopy(createProc);
        TElPGPStreamIO result = createProc.invoke(Strm);
        return result;
    }

    public static void fpc_init_typed_consts_helper()
    {

    }

    private static final class VirtualCreateProcVar extends FpcBaseProcVarType
    {
        public VirtualCreateProcVar(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public VirtualCreateProcVar(TMethod meth)
        {
            super(meth);
        }

        public VirtualCreateProcVar()
        {
        }

        /**
         * Passes only the stream and casts the returned object to TElPGPStreamIO.
         */
        public final TElPGPStreamIO invoke(TElStream Strm)
        {
            TElPGPStreamIO result = null;
            result = (TElPGPStreamIO) this.invokeObjectFunc(new Object[]{Strm});
            return result;
        }
    }

    static
{ fpc_init_typed_consts_helper();
 }

}

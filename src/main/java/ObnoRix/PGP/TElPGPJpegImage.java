/*
 * Keeps JPEG bytes either in its own array or inside a user-attribute image subpacket, and moves
 * them through pluggable read and write callbacks. When a subpacket is attached, getJpegData and
 * setJpegData go to the subpacket instead of FJpegData. save hands the whole image to FOnWrite in
 * one call. load calls FOnRead repeatedly in 64 KiB chunks until the handler reports nothing more.
 * The stream and file methods install a TElPGPStreamIO handler for the duration of one save or
 * load, then restore the caller's handler. The file methods wrap the stream methods, and the
 * stream methods wrap save and load.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPJpegImage extends TObject
{
	/**
	 * When this is non-null, it owns the image bytes, and FJpegData is only a snapshot taken when
	 * the subpacket is attached.
	 */
	TElPGPUserAttrImageSubpacket FUserAttrSubpacket;
	byte [] FJpegData;
	/**
	 * The write and read handlers are copied in and out with fpcDeepCopy, so callers never hold
	 * the stored handler object itself.
	 */
	TSBPGPWriteEvent FOnWrite = new TSBPGPWriteEvent();
	TSBPGPReadEvent FOnRead = new TSBPGPReadEvent();
	
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	public final byte [] getJpegData()
	{
		byte [] result = new byte[0];
		// The subpacket, when present, takes precedence, so a value set earlier through FJpegData
		// is ignored once a subpacket is attached.
		if (FUserAttrSubpacket == null)
		{
			result = FJpegData;
		}
		else
		{
			result = FUserAttrSubpacket.getImageData();
		}
		return result;
	}
	public final void setJpegData(byte [] Value)
	{
		if (FUserAttrSubpacket == null)
		{
			FJpegData = SBStrUtils.copy(Value);
		}
		else
		{
			FUserAttrSubpacket.setImageData(SBStrUtils.copy(Value));
		}
	}
	
	public TElPGPJpegImage()
	{
		super();
		FUserAttrSubpacket = null;
		((TSBPGPWriteEvent)new TSBPGPWriteEvent()).fpcDeepCopy(FOnWrite);
		((TSBPGPReadEvent)new TSBPGPReadEvent()).fpcDeepCopy(FOnRead);
	}
	public TElPGPJpegImage(TElPGPUserAttrImageSubpacket Source)
	{
		super();
		// Only image format 1 is accepted; any other format raises an invalid-data error, and no
		// object is built.
		if ((0xFF & Source.getImageFormat()) == 1)
		{
			// Keeps a reference to the caller's subpacket, not a copy, so later setJpegData calls
			// change that subpacket.
			FUserAttrSubpacket = Source;
			FJpegData = Source.getImageData();
		}
		else
		{
			throw new EElPGPInvalidDataException("Invalid parameter");
		}
	}
	public void Destroy()
	{
		byte[][] FJpegData_tmp = new byte[1][];
		system.fpc_initialize_array_dynarr(FJpegData_tmp, 0);
		FJpegData_tmp[0] = FJpegData;
		SBUtils.releaseArray(FJpegData_tmp);
		FJpegData = FJpegData_tmp[0];
		super.Destroy();
	}
	public final void assign(TElPGPJpegImage Source)
	{
		if (Source.FUserAttrSubpacket == null)
		{
			FUserAttrSubpacket = null;
			FJpegData = SBStrUtils.copy(Source.FJpegData);
		}
		else
		{
			// Both images then share the same subpacket reference, so writing image data through
			// either one is seen by the other.
			FUserAttrSubpacket = Source.FUserAttrSubpacket;
			FJpegData = FUserAttrSubpacket.getImageData();
		}
		((FpcBaseProcVarType)Source.FOnRead).fpcDeepCopy(FOnRead);
		((FpcBaseProcVarType)Source.FOnWrite).fpcDeepCopy(FOnWrite);
	}
	public final void assignTo(TElPGPJpegImage Dest)
	{
		Dest.assign(this);
	}
	public final void save()
	{
		// With no write handler installed, or with empty image data, save does nothing and raises
		// no error.
		if (FOnWrite.method.code != null)
		{
			byte [] data = getJpegData();
			if ((data == null ? 0 : (data).length) > 0)
			{
				{
					TSBPGPWriteEvent with0 = FOnWrite;
					// The whole image is passed in one call as data, offset 0 and length.
					with0.invoke(this, null, getJpegData(), 0, (getJpegData() == null ? 0 : (getJpegData()).length));
				}
			}
		}
	}
	public final void load()
	{
		TSBBoolean Last = new TSBBoolean();
		byte [] Buffer = new byte[0];
		byte [] TmpBuf = new byte[0];
		int Size = 0;
		int ReadSize = 0;
		ReadSize = 0;
		Last = TSBBoolean.assign(false);
		// With no read handler installed, load leaves the current image data unchanged.
		if (FOnRead.method.code != null)
		{
			try
			{
				Size = 0;
				while (true)
				{
					
					// Grows Buffer to Size + 65536 before each read, so the chunk copy at offset
					// Size always fits as long as the handler reports at most 65536 bytes.
					Buffer = (byte[])system.fpc_setlength_dynarr_generic(Buffer, new byte[Size + 65536], false, true);
					TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[65536], false, true);
					{
						TSBPGPReadEvent with0 = FOnRead;
						byte[][] TmpBuf_tmp = new byte[1][];
						system.fpc_initialize_array_dynarr(TmpBuf_tmp, 0);
						TmpBuf_tmp[0] = TmpBuf;
						int[] ReadSize_tmp = new int[]{ReadSize};
						// The handler fills TmpBuf_tmp[0], which it may replace, and reports the
						// byte count in ReadSize_tmp[0] and end of input in Last. Both are written
						// back after the call.
						with0.invoke(this, null, TmpBuf_tmp, 65536, ReadSize_tmp, Last);
						TmpBuf = TmpBuf_tmp[0];
						ReadSize = ReadSize_tmp[0];
						
					}
					SBUtils.sbMove(TmpBuf, 0, Buffer, Size, ReadSize);
					Size = Size + ReadSize;
					// Stops on an empty read or when the handler sets Last. For example, reads of
					// 65536 and then 1000 bytes with Last set give Size 66536.
					if (ReadSize == 0 || TSBBoolean.or(Last, false))
					{
						break;
					}
				}
				// Trims the spare capacity so the stored image is exactly Size bytes. A handler
				// that returns 0 at once leaves an empty image.
				Buffer = (byte[])system.fpc_setlength_dynarr_generic(Buffer, new byte[Size], false, true);
				setJpegData(Buffer);
			}
			finally
			{
				// The local buffers are released even if a read handler throws. The image data was
				// already handed to setJpegData through SBStrUtils.copy.
				byte[][] Buffer_tmp = new byte[1][];
				system.fpc_initialize_array_dynarr(Buffer_tmp, 0);
				Buffer_tmp[0] = Buffer;
				SBUtils.releaseArray(Buffer_tmp);
				Buffer = Buffer_tmp[0];
				byte[][] TmpBuf_tmp = new byte[1][];
				system.fpc_initialize_array_dynarr(TmpBuf_tmp, 0);
				TmpBuf_tmp[0] = TmpBuf;
				SBUtils.releaseArray(TmpBuf_tmp);
				TmpBuf = TmpBuf_tmp[0];
			}
		}
	}
	public final void saveToStream(TElStream Stream)
	{
		try
		{
			// OldOnWrite holds a copy of the caller's handler; the finally block copies it back
			// into FOnWrite, so the temporary stream handler never outlives this call.
			TSBPGPWriteEvent OldOnWrite = new TSBPGPWriteEvent();
			TElPGPStreamIO StreamIO = new TElPGPStreamIO(Stream);
			try
			{
				OldOnWrite = getOnWrite();
				try
				{
					// Binds StreamIO.write by name and by parameter types. Class.forName can throw
					// a checked exception, and the outer catch rethrows it unchanged.
					setOnWrite(new TSBPGPWriteEvent(StreamIO, "write", new Class[]{TObject.class, TObject.class, Class.forName("[B"), int.class, int.class}));
					save();
				}
				finally
				{
					{
						TSBPGPWriteEvent with0 = OldOnWrite;
						with0.fpcDeepCopy(FOnWrite);
					}
				}
			}
			finally
			{
				Object[] StreamIO_tmp = new Object[]{StreamIO};
				// StreamIO is freed after the handler is restored. The TElStream passed in is not
				// freed here, so the caller keeps ownership of it.
				SBUtils.freeAndNil(StreamIO_tmp);
				StreamIO = (TElPGPStreamIO)StreamIO_tmp[0];
			}
		}
		catch (Throwable undeclared)
		{
			throw rethrow$(undeclared);
		}
	}
	public final void loadFromStream(TElStream Stream)
	{
		try
		{
			TSBPGPReadEvent OldOnRead = new TSBPGPReadEvent();
			TElPGPStreamIO StreamIO = new TElPGPStreamIO(Stream);
			try
			{
				OldOnRead = getOnRead();
				try
				{
					// The parameter types must match the read-event signature used by load: a
					// byte[][] buffer holder, the capacity, an int[] for the count and a
					// TSBBoolean end flag.
					setOnRead(new TSBPGPReadEvent(StreamIO, "read", new Class[]{TObject.class, TObject.class, Class.forName("[[B"), int.class, Class.forName("[I"), TSBBoolean.class}));
					load();
				}
				finally
				{
					{
						TSBPGPReadEvent with0 = OldOnRead;
						with0.fpcDeepCopy(FOnRead);
					}
				}
			}
			finally
			{
				Object[] StreamIO_tmp = new Object[]{StreamIO};
				SBUtils.freeAndNil(StreamIO_tmp);
				StreamIO = (TElPGPStreamIO)StreamIO_tmp[0];
			}
		}
		catch (Throwable undeclared)
		{
			throw rethrow$(undeclared);
		}
	}
	public final void saveToFile(String FileName)
	{
		TElFileStream FileStream = null;
		// With empty image data, no file is opened or created, so an existing file of that name
		// stays untouched.
		if ((getJpegData() == null ? 0 : (getJpegData()).length) != 0)
		{
			FileStream = new TElFileStream(FileName, "rw", false);
			try
			{
				saveToStream(FileStream);
			}
			finally
			{
				Object[] FileStream_tmp = new Object[]{FileStream};
				SBUtils.freeAndNil(FileStream_tmp);
				FileStream = (TElFileStream)FileStream_tmp[0];
			}
		}
	}
	public final void loadFromFile(String FileName)
	{
		TElFileStream FileStream = null;
		// The file is opened read-only and freed in the finally block, even when loading fails.
		FileStream = new TElFileStream(FileName, "r", false);
		try
		{
			loadFromStream(FileStream);
		}
		finally
		{
			Object[] FileStream_tmp = new Object[]{FileStream};
			SBUtils.freeAndNil(FileStream_tmp);
			FileStream = (TElFileStream)FileStream_tmp[0];
		}
	}
	/**
	 * Returns a copy of the stored handler; changing the returned object does not affect this
	 * image until it is passed to setOnRead.
	 */
	public TSBPGPReadEvent getOnRead()
	{
		TSBPGPReadEvent result = new TSBPGPReadEvent();
		((FpcBaseProcVarType)FOnRead).fpcDeepCopy(result);
		return result;
	}
	
	public void setOnRead(TSBPGPReadEvent __fpc_newval__)
	{
		
		((FpcBaseProcVarType)__fpc_newval__).fpcDeepCopy(FOnRead);
	}
	
	public TSBPGPWriteEvent getOnWrite()
	{
		TSBPGPWriteEvent result = new TSBPGPWriteEvent();
		((FpcBaseProcVarType)FOnWrite).fpcDeepCopy(result);
		return result;
	}
	
	public void setOnWrite(TSBPGPWriteEvent __fpc_newval__)
	{
		
		((FpcBaseProcVarType)__fpc_newval__).fpcDeepCopy(FOnWrite);
	}
	
	public static TElPGPJpegImage create__fpcvirtualclassmethod__(Class c)
	{
		TElPGPJpegImage result = null;
		
		result = new TElPGPJpegImage();
		return result;
	}
	
	public static TElPGPJpegImage create(Class c)
	{
		TElPGPJpegImage result = null;
		__fpc_virtualclassmethod_pv_t361 pv = new __fpc_virtualclassmethod_pv_t361();
		
		((__fpc_virtualclassmethod_pv_t361)new __fpc_virtualclassmethod_pv_t361(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class})).fpcDeepCopy(pv);
		result = pv.invoke();
		return result;
	}
	
	public static TElPGPJpegImage create__fpcvirtualclassmethod__(Class<? extends TElPGPJpegImage> c, TElPGPUserAttrImageSubpacket Source)
	{
		TElPGPJpegImage result = null;
		
		result = new TElPGPJpegImage(Source);
		return result;
	}
	
	/**
	 * Resolves create__fpcvirtualclassmethod__ on the given class by name, with parameters Class
	 * and TElPGPUserAttrImageSubpacket, then invokes it with Source. The format check in the
	 * constructor still applies.
	 */
	public static TElPGPJpegImage create(Class<? extends TElPGPJpegImage> c, TElPGPUserAttrImageSubpacket Source)
	{
		TElPGPJpegImage result = null;
		__fpc_virtualclassmethod_pv_t371 pv = new __fpc_virtualclassmethod_pv_t371();
		
		((__fpc_virtualclassmethod_pv_t371)new __fpc_virtualclassmethod_pv_t371(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class, TElPGPUserAttrImageSubpacket.class})).fpcDeepCopy(pv);
		result = pv.invoke(Source);
		return result;
	}
	
	
	public static void fpc_init_typed_consts_helper()
	{
	}
	
	/**
	 * Throws any Throwable, checked ones included, without wrapping it, because the type parameter
	 * erases the checked-exception check. The declared RuntimeException return lets callers write
	 * throw rethrow$(e).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T
	{
		throw (T)thrown;
	}
	
	
	private static final class __fpc_virtualclassmethod_pv_t361 extends FpcBaseProcVarType
	{
		
		public __fpc_virtualclassmethod_pv_t361(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public __fpc_virtualclassmethod_pv_t361(TMethod meth)
		{
			super(meth);
		}
		
		public __fpc_virtualclassmethod_pv_t361()
		{
			super();
		}
		
		public final TElPGPJpegImage invoke()
		{
			TElPGPJpegImage result = null;
			Object[] argsCopy = new Object[0];
			result = (TElPGPJpegImage)invokeObjectFunc(argsCopy);
			return result;
		}
		
	}
	
	private static final class __fpc_virtualclassmethod_pv_t371 extends FpcBaseProcVarType
	{
		
		public __fpc_virtualclassmethod_pv_t371(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public __fpc_virtualclassmethod_pv_t371(TMethod meth)
		{
			super(meth);
		}
		
		public __fpc_virtualclassmethod_pv_t371()
		{
			super();
		}
		
		public final TElPGPJpegImage invoke(TElPGPUserAttrImageSubpacket Source)
		{
			TElPGPJpegImage result = null;
			Object[] argsCopy = new Object[]{Source};
			result = (TElPGPJpegImage)invokeObjectFunc(argsCopy);
			return result;
		}
		
	}
	
}

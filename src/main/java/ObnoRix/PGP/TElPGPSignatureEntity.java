/*
 * Reads and writes a PGP signature packet (packet type 2) in the version 2/3 layout and the
 * version 4 layout. bodyLoaded parses the raw FBuffer into the header fields and the signature
 * value integers. For version 4 it also parses the hashed and unhashed subpacket areas through
 * processSubpackets, which adds typed subpacket objects to FSubpackets. beforeSave goes the other
 * way: it serialises the fields and FSubpackets into FInternalBuffer, and the write flags can
 * shorten the output. FHashedSubpacketsData keeps the raw hashed area from whichever of the two
 * ran last, and assign deep-copies all of this state from another entity.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;

import java.util.Arrays;
import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPSignatureEntity extends TElPGPEntity {
	protected byte FVersion;
	protected byte FSignatureClass;
	protected Date FCreationTime;
	/**
	 * Always an 8-byte array, allocated in the constructor. Parsing, setKeyID and assign copy into
	 * it rather than replacing it.
	 */
	protected byte[] FKeyID;
	protected int FPublicKeyAlgorithm;
	protected int FHashAlgorithm;
	/**
	 * 16-bit value read from, and written to, the two octets just before the signature integers.
	 * It is masked with 65535 on every store.
	 */
	protected short FLeftBits;
	/**
	 * Holds one or two signature integers in Value0 and Value1, each kept with its own length
	 * prefix as bytes.
	 */
	protected TSBPGPSignatureMaterial FSignatureMaterial;
	/**
	 * Raw bytes of the version 4 hashed subpacket area, without its 2-byte length. bodyLoaded sets
	 * it from the input and beforeSave sets it from the rebuilt area.
	 */
	protected byte[] FHashedSubpacketsData;
	/**
	 * Holds both hashed and unhashed subpackets in one list. Each item's getHashed flag decides
	 * which area beforeSave writes it into.
	 */
	protected TElPGPSignatureSubpackets FSubpackets;

	static {
		// Runs the class's typed-constant setup, which is empty in this class.
		fpc_init_typed_consts_helper();
	}

	@Override
	protected boolean isValidType(byte pT) {
		// Masks the byte to 0..255, so only an octet equal to 2 is accepted as this entity's
		// packet type.
		short PacketType = (short) (pT & 0xff);
		boolean result = false;
		if (PacketType != 2) {
			result = false;
		} else {
			result = true;
		}
		return result;
	}

	@Override
	protected void bodyLoaded() {
		int I = 0;
		int size = 0;
		int len = 0;
		int index = 0;
		int sigNums = 0;
		int timestamp = 0;
		byte[] Buf = new byte[0];
		byte[] MPZValue = new byte[0];
		TElPGPSignatureSubpacket Packet = null;
		try {
			// Starts from an empty subpacket list, so reloading does not mix old and new
			// subpackets. FCreationTime and FKeyID are not reset here.
			this.FSubpackets.clear();
			index = 0;
			size = (this.FBuffer != null) ? this.FBuffer.length : 0;
			if (size >= 1) {
				this.FVersion = (byte) (this.FBuffer[index] & 0xff);
				index++;
				size--;
				// Any version other than 2, 3 or 4 is rejected. An empty buffer skips the switch
				// and reaches the final throw.
				switch (this.FVersion & 0xff) {
				default:
					throw new EElPGPInvalidPacketException("Unknown PGP signature version");
					case 3:
					case 2:
						// 18 bytes must follow the version octet: the length octet, the class, a
						// 4-byte timestamp, the 8-byte key ID, the two algorithm octets and 2
						// bytes of left bits (1+1+4+8+1+1+2 = 18).
						if (size >= 18) {
							// This octet must equal 5, the count of the class octet plus the
							// 4-byte timestamp that follow it.
							if ((this.FBuffer[index] & 0xff) == 5) {
								index++;
								size--;
								this.FSignatureClass = (byte) (this.FBuffer[index] & 0xff);
								index++;
								size--;
								// Big-endian 32-bit timestamp. Bytes 00 00 01 00, for example,
								// give 256 before conversion to a Date.
								timestamp = (this.FBuffer[index] & 0xff) << 24 | (this.FBuffer[index + 1] & 0xff) << 16
										| (this.FBuffer[index + 2] & 0xff) << 8 | this.FBuffer[index + 3] & 0xff;
								this.FCreationTime = SBPGPUtils.timestampToDateTime(timestamp);
								index += 4;
								size -= 4;
								SBUtils.sbMove(this.FBuffer, index, this.FKeyID, 0, 8);
								index += 8;
								size -= 8;
								this.FPublicKeyAlgorithm = this.FBuffer[index] & 0xff;
								this.FHashAlgorithm = this.FBuffer[index + 1] & 0xff;
								index += 2;
								size -= 2;
								this.FLeftBits = (short) (((this.FBuffer[index] & 0xff) << 8 | this.FBuffer[index + 1] & 0xff)
										& 65535);
								index += 2;
								size -= 2;
								// Picks how many integers follow: codes 1 and 3 have one, codes
								// 17, 19 and 20 have two. Any other code throws, so unsupported
								// algorithms never reach the integer loop.
								switch (this.FPublicKeyAlgorithm) {
								case 1:
								case 3:
									sigNums = 1;
									break;
								case 17:
								case 19:
								case 20:
									sigNums = 2;
									break;
								default:
									throw new EElPGPInvalidSignatureException("Unknown PGP signature algorithm");
								}
								for (I = 0; I <= sigNums - 1; I++) {
									// mpIntSize reports the byte length of the integer that starts
									// at index, bounded by the remaining size. The whole prefixed
									// integer is copied, so Value0 and Value1 keep their length
									// headers.
									len = SBPGPUtils.mpIntSize(this.FBuffer, index, size);
									MPZValue = new byte[len];
									SBUtils.sbMove(this.FBuffer, index, MPZValue, 0, len);
									size -= len;
									index += len;
									if (I != 0) {
										this.FSignatureMaterial.Value1 = SBUtils.cloneArray(MPZValue);
									} else {
										this.FSignatureMaterial.Value0 = SBUtils.cloneArray(MPZValue);
									}
								}
								return;
							}

							throw new EElPGPInvalidPacketException("Invalid PGP packet");
						}

						throw new EElPGPInvalidPacketException("Invalid PGP packet");
					case 4:
						// Needs at least 5 bytes: class, public-key algorithm, hash algorithm and
						// the 2-byte hashed-area length.
						if (size >= 5) {
							this.FSignatureClass = (byte) (this.FBuffer[index] & 0xff);
							this.FPublicKeyAlgorithm = this.FBuffer[index + 1] & 0xff;
							this.FHashAlgorithm = this.FBuffer[index + 2] & 0xff;
							index += 3;
							size -= 3;
							len = (this.FBuffer[index] & 0xff) << 8 | this.FBuffer[index + 1] & 0xff;
							index += 2;
							size -= 2;
							// The declared hashed length must fit in what remains. With 10 bytes
							// left, for example, a length of 12 is rejected.
							if (len <= size) {
								this.FHashedSubpacketsData = new byte[len];
								SBUtils.sbMove(this.FBuffer, index, this.FHashedSubpacketsData, 0, len);
								// The hashed area is kept raw in FHashedSubpacketsData and also
								// parsed into FSubpackets with the hashed flag set.
								this.processSubpackets(this.FHashedSubpacketsData, true);
								index += len;
								size -= len;
								// The unhashed area also has a 2-byte length and must fit in the
								// remaining bytes. Its subpackets are added with the hashed flag
								// cleared.
								if (size >= 2) {
									len = (this.FBuffer[index] & 0xff) << 8 | this.FBuffer[index + 1] & 0xff;
									index += 2;
									size -= 2;

									if (len <= size) {
										Buf = new byte[len];
										SBUtils.sbMove(this.FBuffer, index, Buf, 0, len);
										this.processSubpackets(Buf, false);
										index += len;
										size -= len;
										if (size >= 2) {
											this.FLeftBits = (short) (((this.FBuffer[index] & 0xff) << 8
													| this.FBuffer[index + 1] & 0xff) & 65535);
											index += 2;
											size -= 2;
											// Version 4 also accepts code 100 as a one-integer
											// algorithm.
											switch (this.FPublicKeyAlgorithm) {
											case 1:
											case 3:
											case 100:
												sigNums = 1;
												break;
											case 17:
											case 19:
											case 20:
												sigNums = 2;
												break;
											default:
												throw new EElPGPInvalidSignatureException("Unknown PGP signature algorithm");
											}
											for (I = 0; I <= sigNums - 1; I++) {
												len = SBPGPUtils.mpIntSize(this.FBuffer, index, size);
												MPZValue = new byte[len];
												SBUtils.sbMove(this.FBuffer, index, MPZValue, 0, len);
												size -= len;
												index += len;
												if (I != 0) {
													this.FSignatureMaterial.Value1 = SBUtils.cloneArray(MPZValue);
												} else {
													this.FSignatureMaterial.Value0 = SBUtils.cloneArray(MPZValue);
												}
											}
											// In version 4, the creation time and key ID come from
											// subpackets of type 2 and 16, searched in the
											// combined list. If one is missing, the field keeps
											// the value it already had.
											Packet = this.FSubpackets.getSubpacket((byte) 2, 0);
											if (Packet != null) {
												this.FCreationTime = ((TElPGPCreationTimeSignatureSubpacket) Packet)
														.getCreationTime();
											}
											Packet = this.FSubpackets.getSubpacket((byte) 16, 0);
											if (Packet != null) {
												SBUtils.sbMove(((TElPGPIssuerKeyIDSignatureSubpacket) Packet).FKeyID, 0,
														this.FKeyID, 0, 8);
											}
											return;
										}

										throw new EElPGPInvalidPacketException("Invalid PGP packet");
									}

									throw new EElPGPInvalidPacketException("Invalid PGP packet");
								}

								throw new EElPGPInvalidPacketException("Invalid PGP packet");
							}

							throw new EElPGPInvalidPacketException("Invalid PGP packet");
						}

						throw new EElPGPInvalidPacketException("Invalid PGP packet");
					}
				}

			throw new EElPGPInvalidPacketException("Invalid PGP packet");
		} finally {
			// The scratch arrays are handed to SBUtils.releaseArray whether parsing returned or
			// threw.
			byte[][] sigValueRef = new byte[][] { MPZValue };
			SBUtils.releaseArray(sigValueRef);
			byte[][] bufRef = new byte[][] { Buf };
			SBUtils.releaseArray(bufRef);
		}

	}

	@Override
	protected void beforeSave() {
		int len = 0;
		int size = 0;
		int packLen = 0;
		int headerSize = 0;
		int sizePos = 0;
		int sigNums = 0;
		int index = 0;
		int timestamp = 0;
		short PacketType = 0;
		byte[] Buf = new byte[0];
		byte[] SigValue = new byte[0];
		byte[] HeaderBuf = new byte[0];
		byte[] Tmp = new byte[0];
		try {
			SigValue = new byte[0];
			Buf = new byte[128];
			switch (this.FVersion & 0xff) {
			case 2:
			case 3:
				timestamp = SBPGPUtils.dateTimeToTimestamp(this.FCreationTime);
				// With either of write-flag bits 1 or 8 set, the output is only the class octet
				// and the 4-byte timestamp.
				if ((this.getWriteFlags() & 9) != 0) {
					this.FInternalBuffer = new byte[5];
					this.FInternalBuffer[0] = (byte) (this.FSignatureClass & 0xff);
					this.FInternalBuffer[1] = (byte) (timestamp >>> 24 & 0xff);
					this.FInternalBuffer[2] = (byte) (timestamp >>> 16 & 0xff);
					this.FInternalBuffer[3] = (byte) (timestamp >>> 8 & 0xff);
					this.FInternalBuffer[4] = (byte) (timestamp & 0xff);
					return;
				}

				// Builds the 19-byte fixed part: version, the constant 5, class, timestamp, key
				// ID, both algorithm codes and left bits. It mirrors the layout bodyLoaded reads.
				Buf[0] = (byte) (this.FVersion & 0xff);
				Buf[1] = 5;
				Buf[2] = (byte) (this.FSignatureClass & 0xff);
				Buf[3] = (byte) (timestamp >>> 24 & 0xff);
				Buf[4] = (byte) (timestamp >>> 16 & 0xff);
				Buf[5] = (byte) (timestamp >>> 8 & 0xff);
				Buf[6] = (byte) (timestamp & 0xff);
				SBUtils.sbMove(this.FKeyID, 0, Buf, 7, 8);
				Buf[15] = (byte) (this.FPublicKeyAlgorithm & 0xff);
				Buf[16] = (byte) (this.FHashAlgorithm & 0xff);
				Buf[17] = (byte) ((this.FLeftBits & 0xffff) >>> 8 & 0xff);
				Buf[18] = (byte) ((this.FLeftBits & 0xffff) & 0xff);
				size = 19;
				// Unlike parsing, saving does not reject unknown algorithm codes: anything other
				// than 1 or 3 writes two integers, taken from Value0 then Value1.
				switch (this.FPublicKeyAlgorithm) {
				case 1:
				case 3:
					sigNums = 1;
					break;
				default:
					sigNums = 2;
					break;
				}
				for (index = 0; index <= sigNums - 1; index++) {
					if (index != 0) {
						SigValue = this.FSignatureMaterial.Value1;
					} else {
						SigValue = this.FSignatureMaterial.Value0;
					}

					len = (SigValue != null) ? SigValue.length : 0;
					// Grows Buf only when the integer does not fit after size. A null Value1
					// counts as length 0 and adds nothing.
					if (((Buf != null) ? Buf.length : 0) - size < len) {
						Buf = Arrays.copyOf(Buf, len + size);
					}

					SBUtils.sbMove(SigValue, 0, Buf, size, len);
					size += len;
				}

				this.FInternalBuffer = new byte[size];
				SBUtils.sbMove(Buf, 0, this.FInternalBuffer, 0, size);
				return;
			case 4:
				Buf[0] = (byte) (this.FVersion & 0xff);
				Buf[1] = (byte) (this.FSignatureClass & 0xff);
				Buf[2] = (byte) (this.FPublicKeyAlgorithm & 0xff);
				Buf[3] = (byte) (this.FHashAlgorithm & 0xff);
				// Bytes 4 and 5 are left for the hashed-area length, which is only known after all
				// hashed subpackets are written.
				size = 6;
				len = 0;
				for (index = 0; index <= this.FSubpackets.getCount() - 1; index++) {
					if (this.FSubpackets.getItem(index) != null) {
						if (((TElPGPSignatureSubpacket) this.FSubpackets.getItem(index)).getHashed()) {
							packLen = 0;
							Tmp = new byte[0];
							byte[][] tmpRef = new byte[][] { Tmp };
							int[] packLenRef = new int[] { packLen };
							((TElPGPSignatureSubpacket) this.FSubpackets.getItem(index)).saveToBuffer(tmpRef, packLenRef);
							Tmp = tmpRef[0];
							packLen = packLenRef[0];
							// Adds one for the type octet, because the encoded length covers the
							// type octet plus the body.
							packLen++;
							PacketType = (short) (((TElPGPSignatureSubpacket) this.FSubpackets.getItem(index))
									.getSubpacketType() & 0xff);
							if (((TElPGPSignatureSubpacket) this.FSubpackets.getItem(index)).getCritical()) {
								// The high bit of the type octet marks the subpacket as critical,
								// matching the bit processSubpackets strips off when reading.
								PacketType |= 0x80;
							}

							// one-, two- or five-octet length header followed by the type octet
							if (packLen >= 192 || ((TElPGPSignatureSubpacket) this.FSubpackets.getItem(index)).FLengthType > 1) {
								// The loaded FLengthType (1, 2 or 5) can force a wider header than
								// the length needs, so a re-saved subpacket keeps the header width
								// it was read with. 8384 is the first length the two-octet form
								// cannot hold: 8383 - 192 = 8191 gives first octet 223.
								if (packLen >= 8384
										|| ((TElPGPSignatureSubpacket) this.FSubpackets.getItem(index)).FLengthType > 2) {
									HeaderBuf = new byte[packLen + 6];
									HeaderBuf[0] = (byte) 255;
									HeaderBuf[1] = (byte) (packLen >>> 24 & 0xff);
									HeaderBuf[2] = (byte) (packLen >>> 16 & 0xff);
									HeaderBuf[3] = (byte) (packLen >>> 8 & 0xff);
									HeaderBuf[4] = (byte) (packLen & 0xff);
									HeaderBuf[5] = (byte) PacketType;
									headerSize = 6;
								} else {
									HeaderBuf = new byte[packLen + 3];
									// Two-octet form. For packLen 300, for example, 300 - 192 =
									// 108, so the octets are 192 and 108. processSubpackets
									// decodes these as (0 << 8) + 108 + 192 = 300.
									HeaderBuf[0] = (byte) (192 | ((packLen - 192) >>> 8 & 0xff));
									HeaderBuf[1] = (byte) ((packLen - 192) & 0xff);
									HeaderBuf[2] = (byte) PacketType;
									headerSize = 3;
								}
							} else {
								HeaderBuf = new byte[packLen + 2];
								HeaderBuf[0] = (byte) (packLen & 0xff);
								HeaderBuf[1] = (byte) PacketType;
								headerSize = 2;
							}

							// Removes the type octet again, so the second saveToBuffer call writes
							// exactly the body into a buffer sized for it.
							packLen--;
							Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[packLen], false, true);
							tmpRef = new byte[][] { Tmp };
							packLenRef = new int[] { packLen };
							((TElPGPSignatureSubpacket) this.FSubpackets.getItem(index)).saveToBuffer(tmpRef, packLenRef);
							Tmp = tmpRef[0];
							packLen = packLenRef[0];
							// The body goes right after the length octets and the type octet.
							// packLen then becomes the total bytes this subpacket adds to Buf.
							SBUtils.sbMove(Tmp, 0, HeaderBuf, headerSize, packLen);
							packLen += headerSize;
							if (((Buf != null) ? Buf.length : 0) < size + packLen) {
								Buf = Arrays.copyOf(Buf, size + packLen);
							}

							SBUtils.sbMove(HeaderBuf, 0, Buf, size, packLen);
							size += packLen;
							len += packLen;
						}
					}
				}

				// The area length is stored in two octets, so a total above 65535 cannot be
				// encoded and is rejected.
				if (len > 65535) {
					throw new EElPGPInvalidSignatureSubpacketsException("Invalid signature subpackets");
				} else {
					this.FHashedSubpacketsData = new byte[len];
					// Copies the hashed area as written, starting after the 6 header bytes, so
					// FHashedSubpacketsData matches the output exactly.
					SBUtils.sbMove(Buf, 6, this.FHashedSubpacketsData, 0, len);
					Buf[4] = (byte) (len >>> 8 & 0xff);
					Buf[5] = (byte) (len & 0xff);
					// Remembers where the 2-byte unhashed length goes. It is filled only after the
					// unhashed subpackets have been counted.
					sizePos = size;
					if (((Buf != null) ? Buf.length : 0) < size + 2) {
						Buf = Arrays.copyOf(Buf, size + 2);
					}

					// With write-flag bits 1 or 8 set, no unhashed-length slot is reserved and the
					// output ends after the hashed area.
					if ((this.getWriteFlags() & 9) == 0) {
						size += 2;
					}

					len = 0;
					// Unhashed subpackets are written only when write-flag bits 1, 4 and 8 are all
					// clear. Otherwise len stays 0.
					if ((this.getWriteFlags() & 13) == 0) {
						for (index = 0; index <= this.FSubpackets.getCount() - 1; index++) {
							if (this.FSubpackets.getItem(index) != null) {
								if (!((TElPGPSignatureSubpacket) this.FSubpackets.getItem(index)).getHashed()) {
									packLen = 0;
									Tmp = new byte[0];
									byte[][] tmpRef = new byte[][] { Tmp };
									int[] packLenRef = new int[] { packLen };
									((TElPGPSignatureSubpacket) this.FSubpackets.getItem(index)).saveToBuffer(tmpRef,
											packLenRef);
									Tmp = tmpRef[0];
									packLen = packLenRef[0];
									packLen++;
									PacketType = (short) (((TElPGPSignatureSubpacket) this.FSubpackets.getItem(index))
											.getSubpacketType() & 0xff);
									if (((TElPGPSignatureSubpacket) this.FSubpackets.getItem(index)).getCritical()) {
										PacketType |= 0x80;
									}

									// Uses the same header-width rules and the same two-pass
									// saveToBuffer sequence as the hashed loop above.
									if (packLen >= 192
											|| ((TElPGPSignatureSubpacket) this.FSubpackets.getItem(index)).FLengthType > 1) {
										if (packLen >= 8384
												|| ((TElPGPSignatureSubpacket) this.FSubpackets.getItem(index)).FLengthType > 2) {
											HeaderBuf = new byte[packLen + 6];
											HeaderBuf[0] = (byte) 255;
											HeaderBuf[1] = (byte) (packLen >>> 24 & 0xff);
											HeaderBuf[2] = (byte) (packLen >>> 16 & 0xff);
											HeaderBuf[3] = (byte) (packLen >>> 8 & 0xff);
											HeaderBuf[4] = (byte) (packLen & 0xff);
											HeaderBuf[5] = (byte) PacketType;
											headerSize = 6;
										} else {
											HeaderBuf = new byte[packLen + 3];
											HeaderBuf[0] = (byte) (192 | ((packLen - 192) >>> 8 & 0xff));
											HeaderBuf[1] = (byte) ((packLen - 192) & 0xff);
											HeaderBuf[2] = (byte) PacketType;
											headerSize = 3;
										}
									} else {
										HeaderBuf = new byte[packLen + 2];
										HeaderBuf[0] = (byte) (packLen & 0xff);
										HeaderBuf[1] = (byte) PacketType;
										headerSize = 2;
									}

									packLen--;
									Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[packLen], false,
											true);
									tmpRef = new byte[][] { Tmp };
									packLenRef = new int[] { packLen };
									((TElPGPSignatureSubpacket) this.FSubpackets.getItem(index)).saveToBuffer(tmpRef,
											packLenRef);
									Tmp = tmpRef[0];
									packLen = packLenRef[0];
									SBUtils.sbMove(Tmp, 0, HeaderBuf, headerSize, packLen);
									packLen += headerSize;
									if (((Buf != null) ? Buf.length : 0) < size + packLen) {
										Buf = Arrays.copyOf(Buf, size + packLen);
									}

									SBUtils.sbMove(HeaderBuf, 0, Buf, size, packLen);
									size += packLen;
									len += packLen;
								}
							}
						}
					}

					if (len > 65535) {
						throw new EElPGPInvalidSignatureSubpacketsException("Invalid signature subpackets");
					} else {
						if (((Buf != null) ? Buf.length : 0) < size + 2) {
							Buf = Arrays.copyOf(Buf, size + 2);
						}

						// The unhashed length, left bits and signature integers are written only
						// in the full form. Buf was grown above so that size + 2 fits.
						if ((this.getWriteFlags() & 9) == 0) {
							Buf[sizePos] = (byte) (len >>> 8 & 0xff);
							Buf[sizePos + 1] = (byte) (len & 0xff);
							Buf[size] = (byte) ((this.FLeftBits & 0xffff) >>> 8 & 0xff);
							Buf[size + 1] = (byte) ((this.FLeftBits & 0xffff) & 0xff);
							size += 2;
							// As when parsing version 4, codes 1, 3 and 100 write one integer.
							// Every other code writes two.
							switch (this.FPublicKeyAlgorithm) {
							case 1:
							case 3:
							case 100:
								sigNums = 1;
								break;
							default:
								sigNums = 2;
								break;
							}

							for (index = 0; index <= sigNums - 1; index++) {
								if (index != 0) {
									SigValue = this.FSignatureMaterial.Value1;
								} else {
									SigValue = this.FSignatureMaterial.Value0;
								}

								len = (SigValue != null) ? SigValue.length : 0;
								if (((Buf != null) ? Buf.length : 0) < size + len) {
									Buf = Arrays.copyOf(Buf, len + size);
								}

								SBUtils.sbMove(SigValue, 0, Buf, size, len);
								size += len;
							}
						}

						// FInternalBuffer gets exactly size bytes, leaving out the unused tail of
						// the 128-byte working buffer.
						this.FInternalBuffer = new byte[size];
						SBUtils.sbMove(Buf, 0, this.FInternalBuffer, 0, size);
						break;
					}
				}

			}
		} finally {
			// Scratch buffers are handed to the SBUtils release routines whether saving returned
			// or threw.
			byte[][] bufRef = new byte[][] { Buf };
			byte[][] headerBufRef = new byte[][] { HeaderBuf };
			SBUtils.releaseArrays(bufRef, headerBufRef);
			byte[][] tmpRef = new byte[][] { Tmp };
			SBUtils.releaseArray(tmpRef);
		}

	}

	/**
	 * Walks a subpacket area record by record. Each record is a length header, then a type octet,
	 * then L - 1 body bytes. Each record becomes a typed subpacket that is added to FSubpackets
	 * with the given hashed flag.
	 */
	protected final void processSubpackets(byte[] B, boolean isHashed) {
		int L = 0;
		int lengthType = 0;
		short subpacketType = 0;
		boolean critical = false;
		int sz = 0;
		int index = 0;
		byte[] Buf = new byte[0];
		TElPGPSignatureSubpacket subpacket = null;
		try {
			sz = (B != null) ? B.length : 0;
			L = 0;
			lengthType = 0;
			index = 0;
			// sz counts the unread bytes. The loop body subtracts the header bytes, and the loop
			// update subtracts L for the type octet and body.
			for (; sz > 0; sz -= L) {
				// Length header forms: below 192 is one octet, 192 to 254 is two octets, 255 is
				// followed by a 4-byte big-endian length. A two-octet prefix with only 1 byte left
				// also ends in the throw below.
				if ((B[index] & 0xff) >= 192) {
					if ((B[index] & 0xff) >= 192 && (B[index] & 0xff) < 255 && sz >= 2) {
						L = ((B[index] & 0xff) - 192 << 8) + (B[index + 1] & 0xff) + 192;
						index += 2;
						sz -= 2;
						lengthType = 2;
					} else {
						if ((B[index] & 0xff) != 255 || sz < 5) {
							throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
						}

						L = (B[index + 1] & 0xff) << 24 | (B[index + 2] & 0xff) << 16 | (B[index + 3] & 0xff) << 8
								| B[index + 4] & 0xff;
						index += 5;
						sz -= 5;
						lengthType = 5;
					}
				} else {
					L = B[index] & 0xff;
					index++;
					sz--;
					lengthType = 1;
				}

				// L counts the type octet, so it must be at least 1. It must also fit in the bytes
				// left after the header.
				if (L < 1 || L > sz) {
					throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
				}

				subpacketType = (short) (B[index] & 0xff);
				// The high bit of the type octet is the critical flag. It is cleared before the
				// type selects a class, so 0x82 is a critical type 2.
				if ((subpacketType & 0x80) == 128) {
					critical = true;
				} else {
					critical = false;
				}

				subpacketType = (short) (subpacketType & 127 & 0xff);
				switch (subpacketType) {
				case 2:
					subpacket = new TElPGPCreationTimeSignatureSubpacket();
					break;
				case 3:
					subpacket = new TElPGPExpirationTimeSignatureSubpacket();
					break;
				case 4:
					subpacket = new TElPGPExportableCertificationSignatureSubpacket();
					break;
				case 5:
					subpacket = new TElPGPTrustSignatureSubpacket();
					break;
				case 6:
					subpacket = new TElPGPRegularExpressionSignatureSubpacket();
					break;
				case 7:
					subpacket = new TElPGPRevocableSignatureSubpacket();
					break;
				case 9:
					subpacket = new TElPGPKeyExpirationTimeSignatureSubpacket();
					break;
				case 11:
					subpacket = new TElPGPPreferredSymmetricAlgorithmsSignatureSubpacket();
					break;
				case 12:
					subpacket = new TElPGPRevocationKeySignatureSubpacket();
					break;
				case 16:
					subpacket = new TElPGPIssuerKeyIDSignatureSubpacket();
					break;
				case 20:
					subpacket = new TElPGPNotationDataSignatureSubpacket();
					break;
				case 21:
					subpacket = new TElPGPPreferredHashAlgorithmsSignatureSubpacket();
					break;
				case 22:
					subpacket = new TElPGPPreferredCompressionAlgorithmsSignatureSubpacket();
					break;
				case 23:
					subpacket = new TElPGPKeyServerPreferencesSignatureSubpacket();
					break;
				case 24:
					subpacket = new TElPGPPreferredKeyServerSignatureSubpacket();
					break;
				case 25:
					subpacket = new TElPGPPrimaryUserIDSignatureSubpacket();
					break;
				case 26:
					subpacket = new TElPGPPolicyURLSignatureSubpacket();
					break;
				case 27:
					subpacket = new TElPGPKeyFlagsSignatureSubpacket();
					break;
				case 28:
					subpacket = new TElPGPSignersUserIDSignatureSubpacket();
					break;
				case 29:
					subpacket = new TElPGPReasonForRevocationSignatureSubpacket();
					break;
				case 30:
					subpacket = new TElPGPFeaturesSignatureSubpacket();
					break;
				case 31:
					subpacket = new TElPGPTargetSignatureSubpacket();
					break;
				case 32:
					subpacket = new TElPGPEmbeddedSignatureSignatureSubpacket();
					break;
				case 100:
					subpacket = new TElPGPX509SignatureSubpacket();
					break;
				default:
					// Unknown non-critical types keep their type number in a raw container.
					// Unknown critical types give null, which leads to the throw below.
					subpacket = critical ? null : new TElPGPUnknownSignatureSubpacket((byte) subpacketType);
					break;
				}
				// Unknown types are kept raw unless critical; a known subpacket that fails to load
				// is dropped unless critical, in which case the whole area is rejected.
				if (subpacket != null) {
					// The header width and flags are recorded before loading, so beforeSave can
					// write the same header form and area back.
					subpacket.FLengthType = lengthType;
					subpacket.FHashed = isHashed;
					subpacket.FCritical = critical;
					try {
						Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[L - 1], false, true);
						// The body starts one byte after index, past the type octet, and has L - 1
						// bytes.
						SBUtils.sbMove(B, index + 1, Buf, 0, L - 1);
						subpacket.loadFromBuffer(Buf, L - 1);
						this.FSubpackets.add(subpacket);
					} catch (Exception e) {
						// If SBUtils.defaultExceptionHandler returns true, the exception is
						// rethrown as is. Otherwise a failed non-critical subpacket is just left
						// out of the list.
						if (SBUtils.defaultExceptionHandler(e)) {
							throw e;
						}

						if (critical) {
							throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
						}
					}
				} else if (critical) {
					throw new EElPGPInvalidSignatureSubpacketException("Unknown signature subpacket");
				}

				// Skips the type octet and body. For bytes 05 02 followed by four body bytes, L is
				// 5 and index moves from 1 to 6 while sz reaches 0.
				index += L;
			}

		} finally {
			subpacket = null;
			byte[][] bufRef = new byte[][] { Buf };
			SBUtils.releaseArray(bufRef);
		}

	}

	/**
	 * A new entity is version 4 with packet type 2, an all-zero 8-byte key ID, empty signature
	 * material and an empty subpacket list.
	 */
	public TElPGPSignatureEntity() {
		super();
		FKeyID = new byte[8];
		FSignatureMaterial = new TSBPGPSignatureMaterial();
		super.FPacketType = 2;
		FSubpackets = new TElPGPSignatureSubpackets();
		FVersion = 4;
	}

	@Override
	public void Destroy() {
		// The subpacket list is released through freeAndNil and the raw hashed area through
		// releaseArray before the base class is torn down.
		Object[] subpacketsRef = new Object[] { FSubpackets };
		SBUtils.freeAndNil(subpacketsRef);
		FSubpackets = (TElPGPSignatureSubpackets) subpacketsRef[0];
		byte[][] hashedDataRef = new byte[][] { FHashedSubpacketsData };
		SBUtils.releaseArray(hashedDataRef);
		FHashedSubpacketsData = hashedDataRef[0];
		super.Destroy();
	}

	@Override
	public void assign(TObject src) {
		int index = 0;
		TElPGPSignatureSubpacket subpacket = null;
		// The base class copies first. The type check runs only after that, so a mismatched source
		// has already been passed to super.assign when the exception is thrown.
		super.assign(src);
		if (!(src instanceof TElPGPSignatureEntity)) {
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		} else {
			this.FVersion = (byte) (((TElPGPSignatureEntity) src).FVersion & 0xff);
			// Each array is copied into a freshly sized array, so the two entities never share
			// buffers. A null source array becomes an empty one.
			this.FBuffer = new byte[(((TElPGPSignatureEntity) src).FBuffer != null)
					? ((TElPGPSignatureEntity) src).FBuffer.length
					: 0];
			if (((this.FBuffer != null) ? this.FBuffer.length : 0) > 0) {
				SBUtils.sbMove(((TElPGPSignatureEntity) src).FBuffer, 0, this.FBuffer, 0,
						(this.FBuffer != null) ? this.FBuffer.length : 0);
			}

			this.FSignatureClass = (byte) (((TElPGPSignatureEntity) src).FSignatureClass & 0xff);
			// The Date reference is shared, not cloned.
			this.FCreationTime = ((TElPGPSignatureEntity) src).FCreationTime;
			SBUtils.sbMove(((TElPGPSignatureEntity) src).FKeyID, 0, this.FKeyID, 0, 8);
			this.FPublicKeyAlgorithm = ((TElPGPSignatureEntity) src).FPublicKeyAlgorithm;
			this.FHashAlgorithm = ((TElPGPSignatureEntity) src).FHashAlgorithm;
			this.FLeftBits = (short) (((TElPGPSignatureEntity) src).FLeftBits & 65535);
			this.FSignatureMaterial.Value0 = new byte[(((TElPGPSignatureEntity) src).FSignatureMaterial.Value0 != null)
					? ((TElPGPSignatureEntity) src).FSignatureMaterial.Value0.length
					: 0];
			if (((this.FSignatureMaterial.Value0 != null) ? this.FSignatureMaterial.Value0.length : 0) > 0) {
				SBUtils.sbMove(((TElPGPSignatureEntity) src).FSignatureMaterial.Value0, 0,
						this.FSignatureMaterial.Value0, 0,
						(((TElPGPSignatureEntity) src).FSignatureMaterial.Value0 != null)
								? ((TElPGPSignatureEntity) src).FSignatureMaterial.Value0.length
								: 0);
			}

			this.FSignatureMaterial.Value1 = new byte[(((TElPGPSignatureEntity) src).FSignatureMaterial.Value1 != null)
					? ((TElPGPSignatureEntity) src).FSignatureMaterial.Value1.length
					: 0];
			if (((this.FSignatureMaterial.Value1 != null) ? this.FSignatureMaterial.Value1.length : 0) > 0) {
				SBUtils.sbMove(((TElPGPSignatureEntity) src).FSignatureMaterial.Value1, 0,
						this.FSignatureMaterial.Value1, 0,
						(((TElPGPSignatureEntity) src).FSignatureMaterial.Value1 != null)
								? ((TElPGPSignatureEntity) src).FSignatureMaterial.Value1.length
								: 0);
			}

			this.FHashedSubpacketsData = new byte[(((TElPGPSignatureEntity) src).FHashedSubpacketsData != null)
					? ((TElPGPSignatureEntity) src).FHashedSubpacketsData.length
					: 0];
			if (((this.FHashedSubpacketsData != null) ? this.FHashedSubpacketsData.length : 0) > 0) {
				SBUtils.sbMove(((TElPGPSignatureEntity) src).FHashedSubpacketsData, 0, this.FHashedSubpacketsData, 0,
						(this.FHashedSubpacketsData != null) ? this.FHashedSubpacketsData.length : 0);
			}

			// Rebuilds the subpacket list by creating a new object of the matching class for each
			// source item and copying into it with assign. Both entities can then change their
			// lists independently.
			this.FSubpackets.clear();
			for (index = 0; index <= ((TElPGPSignatureEntity) src).FSubpackets.getCount() - 1; index++) {
				switch (((TElPGPSignatureSubpacket) ((TElPGPSignatureEntity) src).FSubpackets.getItem(index))
						.getSubpacketType() & 0xff) {
				case 2:
					subpacket = new TElPGPCreationTimeSignatureSubpacket();
					break;
				case 3:
					subpacket = new TElPGPExpirationTimeSignatureSubpacket();
					break;
				case 4:
					subpacket = new TElPGPExportableCertificationSignatureSubpacket();
					break;
				case 5:
					subpacket = new TElPGPTrustSignatureSubpacket();
					break;
				case 6:
					subpacket = new TElPGPRegularExpressionSignatureSubpacket();
					break;
				case 7:
					subpacket = new TElPGPRevocableSignatureSubpacket();
					break;
				case 9:
					subpacket = new TElPGPKeyExpirationTimeSignatureSubpacket();
					break;
				case 11:
					subpacket = new TElPGPPreferredSymmetricAlgorithmsSignatureSubpacket();
					break;
				case 12:
					subpacket = new TElPGPRevocationKeySignatureSubpacket();
					break;
				case 16:
					subpacket = new TElPGPIssuerKeyIDSignatureSubpacket();
					break;
				case 20:
					subpacket = new TElPGPNotationDataSignatureSubpacket();
					break;
				case 21:
					subpacket = new TElPGPPreferredHashAlgorithmsSignatureSubpacket();
					break;
				case 22:
					subpacket = new TElPGPPreferredCompressionAlgorithmsSignatureSubpacket();
					break;
				case 23:
					subpacket = new TElPGPKeyServerPreferencesSignatureSubpacket();
					break;
				case 24:
					subpacket = new TElPGPPreferredKeyServerSignatureSubpacket();
					break;
				case 25:
					subpacket = new TElPGPPrimaryUserIDSignatureSubpacket();
					break;
				case 26:
					subpacket = new TElPGPPolicyURLSignatureSubpacket();
					break;
				case 27:
					subpacket = new TElPGPKeyFlagsSignatureSubpacket();
					break;
				case 28:
					subpacket = new TElPGPSignersUserIDSignatureSubpacket();
					break;
				case 29:
					subpacket = new TElPGPReasonForRevocationSignatureSubpacket();
					break;
				case 30:
					subpacket = new TElPGPFeaturesSignatureSubpacket();
					break;
				case 31:
					subpacket = new TElPGPTargetSignatureSubpacket();
					break;
				case 32:
					subpacket = new TElPGPEmbeddedSignatureSignatureSubpacket();
					break;
				case 100:
					subpacket = new TElPGPX509SignatureSubpacket();
					break;
				default:
					// An unrecognised type is copied only when the source item is the raw
					// container for unknown subpackets. Otherwise it is skipped.
					subpacket = (((TElPGPSignatureEntity) src).FSubpackets.getItem(index) instanceof TElPGPUnknownSignatureSubpacket) ? new TElPGPUnknownSignatureSubpacket((byte) 0) : null;
					break;
				}
				if (subpacket != null) {
					subpacket.assign((TElPGPSignatureSubpacket) ((TElPGPSignatureEntity) src).FSubpackets.getItem(index));
					this.FSubpackets.add(subpacket);
					subpacket = null;
				}
			}

		}
	}

	@Override
	public void assignTo(TObject dest) {
		// Copying is always done by dest.assign(this), so the same type check and deep copy apply
		// in both directions.
		if (!(dest instanceof TElPGPSignatureEntity)) {
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		} else {
			((TElPGPSignatureEntity) dest).assign(this);
		}
	}

	public byte getVersion() {
		short result = 0;
		result = (short) (FVersion & 0xff);

		return (byte) result;
	}

	public void setVersion(byte value) {
		short swap = (short) (value & 0xff);
		FVersion = (byte) swap;

	}

	public byte getSignatureClass() {
		short result = 0;
		result = (short) (FSignatureClass & 0xff);

		return (byte) result;
	}

	public void setSignatureClass(byte value) {
		short swap = (short) (value & 0xff);
		FSignatureClass = (byte) swap;

	}

	public Date getCreationTime() {
		Date result = null;
		result = FCreationTime;

		return result;
	}

	public void setCreationTime(Date value) {
		FCreationTime = value;

	}

	/**
	 * Returns a new 8-byte array filled from FKeyID, so changing the result does not change the
	 * entity.
	 */
	public byte[] getKeyID() {
		byte[] result = new byte[8];
		system.fpc_copy_shallow_array(FKeyID, result, -1, -1);

		return result;
	}

	/**
	 * Copies into the existing 8-byte FKeyID instead of keeping the caller's array.
	 */
	public void setKeyID(byte[] value) {
		system.fpc_copy_shallow_array(value, FKeyID, -1, -1);

	}

	public int getPublicKeyAlgorithm() {
		int result;
		result = FPublicKeyAlgorithm;

		return result;
	}

	public void setPublicKeyAlgorithm(int value) {
		FPublicKeyAlgorithm = value;

	}

	public int getHashAlgorithm() {
		int result;
		result = FHashAlgorithm;

		return result;
	}

	public void setHashAlgorithm(int value) {
		FHashAlgorithm = value;

	}

	/**
	 * Returns the live list, so changes made through it are what the next beforeSave serialises.
	 */
	public TElPGPSignatureSubpackets getSubpackets() {
		TElPGPSignatureSubpackets result = null;
		result = FSubpackets;

		return result;
	}

	/**
	 * Deep-copies the stored material into a new object, so callers cannot change Value0 or Value1
	 * in place.
	 */
	public TSBPGPSignatureMaterial getSignatureMaterial() {
		TSBPGPSignatureMaterial result = new TSBPGPSignatureMaterial();
		FSignatureMaterial.fpcDeepCopy(result);

		return result;
	}

	/**
	 * Deep-copies the caller's material into the field, which keeps its own instance.
	 */
	public void setSignatureMaterial(TSBPGPSignatureMaterial value) {
		value.fpcDeepCopy(FSignatureMaterial);

	}

	public short getLeftBits() {
		int result = 0;
		// Masking with 65535 and casting back to short returns the stored 16 bits unchanged.
		result = (int) (FLeftBits & 65535);

		return (short) result;
	}

	public void setLeftBits(short value) {
		int swap = (int) (value & 65535);
		FLeftBits = (short) swap;

	}

	/**
	 * Ignores cls and always returns a new TElPGPSignatureEntity.
	 */
	public static TElPGPSignatureEntity create__fpcvirtualclassmethod__(Class cls) {
		TElPGPSignatureEntity result = null;
		result = new TElPGPSignatureEntity();

		return result;
	}

	/**
	 * Builds an FpcBaseProcVarType bound to cls, naming create__fpcvirtualclassmethod__ with a
	 * Class argument type. It copies that into _fpc_vcmptr and invokes it, so the method is
	 * resolved by name against cls.
	 */
	public static TElPGPSignatureEntity create(Class cls) {
		TElPGPSignatureEntity result = null;
		__fpc_virtualclassmethod_pv_t986 _fpc_vcmptr = new __fpc_virtualclassmethod_pv_t986();
		Class[] argTypes = new Class[1];
		argTypes[0] = Class.class;
		(new __fpc_virtualclassmethod_pv_t986(cls, "create__fpcvirtualclassmethod__", argTypes)).fpcDeepCopy(_fpc_vcmptr);
		result = _fpc_vcmptr.invoke();

		return result;
	}

	public static void fpc_init_typed_consts_helper() {

	}

	private static final class __fpc_virtualclassmethod_pv_t986 extends FpcBaseProcVarType {
		public __fpc_virtualclassmethod_pv_t986(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}

		public __fpc_virtualclassmethod_pv_t986(TMethod meth) {
			super(meth);
		}

		public __fpc_virtualclassmethod_pv_t986() {
			super();
		}

		/**
		 * Calls the bound method through invokeObjectFunc with an empty argument array and casts
		 * the result to TElPGPSignatureEntity.
		 */
		public final TElPGPSignatureEntity invoke() {
			TElPGPSignatureEntity result = null;
			Object[] _params = new Object[0];
			result = (TElPGPSignatureEntity) invokeObjectFunc(_params);

			return result;
		}

	}
}

package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Stand-in for the host server's binary coder of data documents: the pairs are written with Java
 * serialization, so every value must be Serializable (a nested IData is not).
 */
public class IDataBinCoder {

   public byte[] encodeToBytes(IData data) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
         out.writeObject(data.getPairs());
      }
      return bytes.toByteArray();
   }

   public IData decodeFromBytes(byte[] bytes) throws IOException {
      try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
         return IDataFactory.create((Object[][]) in.readObject());
      } catch (ClassNotFoundException e) {
         throw new IOException(e);
      }
   }
}

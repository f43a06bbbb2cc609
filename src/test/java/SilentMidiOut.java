/*
 * Offers a single MIDI device, described by one shared Info, that is a dynamic proxy implementing
 * Synthesizer. Each getDevice call builds a new proxy with its own open flag and a Receiver whose
 * send and close do nothing. The invocation handler answers the meaningful calls by method name.
 * For any other method it returns a default chosen by return type: an empty list, -1 for int and
 * long, false for boolean, and null for everything else, including void methods.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * Test stand-in for a phone's sound output: a MIDI synthesizer that accepts and discards every
 * message, so MicroEmulator's MIDI players can be realized and started on a machine without a
 * sound card. pom.xml makes it the default synthesizer and receiver for the tests only.
 */
public class SilentMidiOut extends MidiDeviceProvider {
   /**
    * The constructor of MidiDevice.Info is protected, so an empty anonymous subclass is needed to
    * create it.
    */
   static final MidiDevice.Info INFO = new MidiDevice.Info("Silent", "tests", "discards MIDI", "1") {
   };

   public MidiDevice.Info[] getDeviceInfo() {
      return new MidiDevice.Info[] {INFO};
   }

   public MidiDevice getDevice(MidiDevice.Info info) {
      // The flag is kept in a one-element array so that the anonymous handler can change it: open
      // sets it true, close sets it false, and isOpen reports it.
      final boolean[] open = new boolean[1];
      final Receiver receiver = new Receiver() {
         public void send(MidiMessage message, long timeStamp) {
         }

         public void close() {
         }
      };
      return (MidiDevice)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Synthesizer.class},
            new InvocationHandler() {
               public Object invoke(Object proxy, Method method, Object[] args) {
                  String name = method.getName();
                  Class type = method.getReturnType();
                  if (name.equals("getDeviceInfo")) {
                     return INFO;
                  } else if (name.equals("getReceiver")) {
                     return receiver;
                  } else if (name.equals("open") || name.equals("close")) {
                     open[0] = name.equals("open");
                  } else if (name.equals("isOpen")) {
                     return Boolean.valueOf(open[0]);
                  } else if (name.equals("getChannels")) {
                     return new MidiChannel[0];
                  } else if (name.equals("equals")) {
                     // Without these two cases, equals and hashCode would fall to the return-type
                     // defaults and answer false and -1 even for the proxy itself.
                     return Boolean.valueOf(proxy == args[0]);
                  } else if (name.equals("hashCode")) {
                     return Integer.valueOf(System.identityHashCode(proxy));
                  } else if (type == java.util.List.class) {
                     // Methods returning List, such as getReceivers and getTransmitters, get a new
                     // empty ArrayList on each call.
                     return new ArrayList();
                  } else if (type == int.class) {
                     // In javax.sound.midi, -1 from getMaxReceivers or getMaxTransmitters means no
                     // limit.
                     return Integer.valueOf(-1);
                  } else if (type == long.class) {
                     return Long.valueOf(-1);
                  } else if (type == boolean.class) {
                     return Boolean.FALSE;
                  }
                  return null;
               }
            });
   }
}

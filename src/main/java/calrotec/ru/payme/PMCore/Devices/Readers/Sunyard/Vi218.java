/*
 * Adapts a Sunyard card reader to the BaseReader contract. initConnection creates the
 * SunyardReader, routes its error and card callbacks to this object's listeners, then connects.
 * authorize only stores the amount, which startTransaction later passes to the reader, so
 * authorize must run first or the amount stays 0. The remaining methods delegate to the reader
 * made in initConnection and need that call first, since reader starts out null.
 */
package calrotec.ru.payme.PMCore.Devices.Readers.Sunyard;

import android.bluetooth.BluetoothDevice;

import calrotec.ru.payme.PMCore.Devices.BaseBluetoothDevice;
import calrotec.ru.payme.PMCore.Devices.Readers.BaseReader;

public class Vi218 extends BaseReader
{
    public interface BaseReaderEvents
    {
        void ErrorOccured(String Error);
    }
    public BaseReaderEvents BaseEvents;
    SunyardReader reader;
    /**
     * Amount from the last authorize call, or 0 if authorize has not run.
     */
    long amount=0;

    @Override
    public void initConnection(BluetoothDevice device,boolean Tcp) {
        reader=new SunyardReader(device.getName());
        reader.BaseEvents=new BaseBluetoothDevice.BaseErrorEvents() {
            @Override
            public void ErrorOccured(String Error) {
                // Reader errors reach BaseEvents only when a listener is set; otherwise they are
                // dropped.
                if(BaseEvents!=null){

                    BaseEvents.ErrorOccured(Error);
                }
            }
        };
        reader.Events=new SunyardReaderEvents() {
            @Override
            public void ReaderReady() {
                if(Events!=null){
                    // The serial is read from the reader at the moment it reports ready.
                    Events.ReaderReady(reader.ReaderSerial);
                }
            }

            @Override
            public void ICEDataReceived(String TransactionId, String APDU, String CardNumber, boolean PC) {
                if(Events!=null){
                    Events.CardInserted();
                    // APDU and card number are joined with "_" into one string, e.g. "9F26" and
                    // "1234" give "9F26_1234"; the transaction id and PC flag are not passed on.
                    Events.ICDataReceived(null, APDU+"_"+CardNumber,false);
                }
            }

            @Override
            public void MagDataReceived(String TransactionId, String Track2) {
                if(Events!=null){
                    Events.MagDataReceived(null,Track2);
                }
            }
        };
        // Connect runs after both listener objects are assigned, so callbacks from the connection
        // find them in place.
        reader.Connect();
    }

    @Override
    public void authorize(String PaymentId,long Amount, String AccountId) {
        this.amount=Amount;
    }

    @Override
    public void startTransaction() {

        reader.StartTransaction(amount);
    }

    public String transactionResult(boolean status, String VESPExchangeRequest) {
        return reader.transactionResult(status,VESPExchangeRequest);
    }
    @Override
    public void disconnect() {
        reader.Disconnect();
    }
}

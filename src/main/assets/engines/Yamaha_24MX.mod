placeholder engine model Yamaha_24MX

placeholder engine model Dodge_Viper
